import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;

/**
 * Example of the loading client's part: sends the bytes of a file as one message through Sender.
 * java SendFile <file> <Sender options>; -Dcharset=NAME sets charSetName (TEXT messages).
 */
public class SendFile
{
	/**
	 * The first argument is the file to send; every argument after it is passed to Sender as its
	 * options.
	 */
	public static void main(String[] args) throws Exception
	{
		byte[] body = Files.readAllBytes(Paths.get(args[0]));
		Sender sender = new Sender();
		int retcode = sender.Initialize(Arrays.copyOfRange(args, 1, args.length));
		if (retcode == 0)
			retcode = sender.Open();
		if (retcode != 0)
		{
			System.out.println("retcode: " + retcode);
			return;
		}
		sender.AllocBuffer();
		sender.buffer.put(body);
		// bufferLen is static, so it is set through the class, to the length of the body rather
		// than to the buffer's capacity.
		Sender.bufferLen = body.length;
		sender.charSetName = System.getProperty("charset");
		retcode = sender.Send();
		if (retcode == 0)
			retcode = sender.Commit();
		sender.Close();
		System.out.println("retcode: " + retcode);
	}
}

/*
 * Tests drive Sender through the order the loading client uses (Initialize, Open, AllocBuffer,
 * fill buffer, set bufferLen, Send, Commit, Close) against one in-memory broker started for the
 * whole class. A separate consumer connection on the same broker then reads what arrived. The
 * broker, its URL and the consumer session are static and shared by every test, so each test uses
 * its own destination name to keep messages apart. Every rejected option or failed step is
 * expected to return 34.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import javax.jms.BytesMessage;
import javax.jms.Connection;
import javax.jms.JMSSecurityException;
import javax.jms.MessageConsumer;
import javax.jms.Session;
import javax.jms.TextMessage;
import javax.naming.Context;

import org.apache.activemq.ActiveMQConnection;
import org.apache.activemq.ActiveMQConnectionFactory;
import org.apache.activemq.broker.BrokerService;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Drives Sender as the loading client does, against an embedded broker, and reads what arrived
 * with a plain JMS consumer.
 */
public class SenderTest {

    private static BrokerService broker;
    private static String url;
    private static Connection consumerConnection;
    private static Session consumerSession;

    @BeforeClass
    public static void startBroker() throws Exception {
        broker = new BrokerService();
        // The broker keeps messages in memory only, so no store is left behind between runs.
        broker.setPersistent(false);
        broker.setUseJmx(false);
        // Port 0 lets the operating system pick a free port; the real URI is read back on the next
        // lines.
        broker.addConnector("tcp://127.0.0.1:0");
        broker.start();
        url = broker.getTransportConnectors().get(0).getConnectUri().toString();
        consumerConnection = new ActiveMQConnectionFactory(url).createConnection();
        // The connection must be started, or its consumers receive nothing.
        consumerConnection.start();
        consumerSession = consumerConnection.createSession(false, Session.AUTO_ACKNOWLEDGE);
    }

    @AfterClass
    public static void stopBroker() throws Exception {
        consumerConnection.close();
        broker.stop();
    }

    /**
     * Prepends the JNDI URL and initial context factory, e.g. options("-qcf","Q") gives a
     * six-element array starting with "-url", url, "-icf".
     */
    private static String[] options(String... more) {
        String[] jndi = {"-url", url, "-icf", "org.apache.activemq.jndi.ActiveMQInitialContextFactory"};
        String[] all = Arrays.copyOf(jndi, jndi.length + more.length);
        System.arraycopy(more, 0, all, jndi.length, more.length);
        return all;
    }

    private static Sender open(String... more) {
        Sender sender = new Sender();
        assertEquals(0, sender.Initialize(options(more)));
        assertEquals(0, sender.Open());
        return sender;
    }

    /**
     * bufferLen is static, so it is set for every send and shared by all Sender instances in the
     * JVM.
     */
    private static int send(Sender sender, byte[] body) {
        sender.AllocBuffer();
        sender.buffer.put(body);
        Sender.bufferLen = body.length;
        return sender.Send();
    }

    private static MessageConsumer consumer(String queue) throws Exception {
        return consumerSession.createConsumer(consumerSession.createQueue(queue));
    }

    @Test
    public void queueSendDeliversBufferAsBytesMessage() throws Exception {
        // -bksz 64 sets the capacity checked at 186; a second AllocBuffer inside send must keep
        // the same buffer, as 185 asserts.
        Sender sender = open("-qcf", "QueueConnectionFactory", "-qnm", "dynamicQueues/T.BINARY", "-bksz", "64");
        sender.AllocBuffer();
        ByteBuffer allocated = sender.buffer;
        byte[] body = {1, 2, 0, (byte) 0xFF};
        assertEquals(0, send(sender, body));
        assertSame(allocated, sender.buffer);
        assertEquals(64, allocated.capacity());
        assertEquals(0, sender.Commit());
        assertEquals(0, sender.Close());
        assertTrue(((ActiveMQConnection) sender.queueConnection).isClosed());

        // The consumer reads plain T.BINARY, so the dynamicQueues/ JNDI prefix names that queue.
        BytesMessage msg = (BytesMessage) consumer("T.BINARY").receive(5000);
        byte[] got = new byte[(int) msg.getBodyLength()];
        msg.readBytes(got);
        assertArrayEquals(body, got);
    }

    @Test
    public void textSendDecodesWithMappedCharSetName() throws Exception {
        // The é and € characters would change under a wrong decoding, so the text checks that
        // "UTF16LE" maps to UTF-16LE.
        String text = "h\u00e9llo \u20ac";
        Sender sender = open("-qcf", "QueueConnectionFactory", "-qnm", "dynamicQueues/T.TEXT", "-msgtype", "TEXT");
        sender.charSetName = "UTF16LE";
        assertEquals(0, send(sender, text.getBytes(StandardCharsets.UTF_16LE)));
        sender.Close();
        assertEquals(text, ((TextMessage) consumer("T.TEXT").receive(5000)).getText());
    }

    @Test
    public void topicPublishWithClientId() throws Exception {
        // The subscriber exists before publishing because a non-durable topic subscriber only
        // receives messages sent after it is created.
        MessageConsumer subscriber = consumerSession.createConsumer(consumerSession.createTopic("T.TOPIC"));
        Sender sender = open("-tcf", "TopicConnectionFactory", "-tnm", "dynamicTopics/T.TOPIC", "-cid", "sender-cid");
        assertEquals("sender-cid", sender.topicConnection.getClientID());
        assertEquals(0, send(sender, new byte[] {7}));
        sender.Close();
        assertNotNull(subscriber.receive(5000));
        subscriber.close();
    }

    @Test
    public void tibcoSslPathSendsOverGenericSession() throws Exception {
        // The TIBCOSSL path is expected to copy the keystore location into javax.net.ssl.keyStore;
        // clearProperty at 222 both checks and removes it so later tests do not inherit it.
        Sender sender = open("-SECURITY_PROTOCOL", "TIBCOSSL", "-qcf", "ConnectionFactory", "-qnm", "T.SSL",
                "-SSL_VENDOR", "j2se", "-SSL_KEYSTORE_LOCATION", "none.jks");
        assertEquals("none.jks", System.clearProperty("javax.net.ssl.keyStore"));
        assertEquals("j2se", sender.contextEnv.get("com.tibco.tibjms.naming.ssl_vendor"));
        assertEquals(0, send(sender, new byte[] {9}));
        sender.Close();
        assertNotNull(consumer("T.SSL").receive(5000));
    }

    @Test
    public void transactedSendIsDeliveredOnCommit() throws Exception {
        // The consumer is created first so that the null from the 500 ms wait at 234 shows the
        // message stays hidden until Commit.
        MessageConsumer consumer = consumer("T.TRANSX");
        Sender sender = open("-qcf", "QueueConnectionFactory", "-qnm", "dynamicQueues/T.TRANSX", "-transx", "1");
        assertEquals(0, send(sender, new byte[] {5}));
        assertNull(consumer.receive(500));
        assertEquals(0, sender.Commit());
        assertNotNull(consumer.receive(5000));
        sender.Close();
    }

    @Test
    public void initializeRejectsBadOptionsAndTakesContextConstants() {
        // Each row must give 34: the first lacks -url and the last lacks -qnm, while -transx 0 and
        // 2048 both fail where 1 passes in the transacted test.
        String[][] bad = {
            {"-icf", "org.apache.activemq.jndi.ActiveMQInitialContextFactory", "-qcf", "Q", "-qnm", "Q"},
            options("-qcf", "Q", "-qnm", "Q", "-transx", "0"),
            options("-qcf", "Q", "-qnm", "Q", "-transx", "2048"),
            options("-qcf", "Q", "-qnm", "Q", "-msgtype", "XML"),
            options("-qcf", "Q", "-qnm", "Q", "-qpwd", "secret"),
            options("-qcf", "Q", "-qnm", "Q", "-nosuch", "1"),
            options("-qcf", "Q"),
        };
        for (String[] args : bad) {
            // The joined row is the assertion message, so a failure names the row.
            assertEquals(String.join(" ", args), 34, new Sender().Initialize(args));
        }
        Sender sender = new Sender();
        // Options named after context constants land in contextEnv under the javax.naming key.
        assertEquals(0, sender.Initialize(options("-qcf", "Q", "-qnm", "Q", "-URL_PKG_PREFIXES", "org.example")));
        assertEquals("org.example", sender.contextEnv.get(Context.URL_PKG_PREFIXES));
    }

    @Test
    public void openAndSendErrorPaths() throws Exception {
        Sender missing = new Sender();
        // Initialize succeeds with an unknown factory name; the failed lookup shows up as 34 from
        // Open.
        assertEquals(0, missing.Initialize(options("-qcf", "NoSuchFactory", "-qnm", "dynamicQueues/T.ERR")));
        assertEquals(34, missing.Open());

        Sender notOpen = new Sender();
        assertEquals(0, notOpen.Initialize(options("-qcf", "QueueConnectionFactory", "-qnm", "dynamicQueues/T.ERR")));
        // Send without Open returns 34 instead of throwing.
        assertEquals(34, notOpen.Send());

        Sender empty = open("-qcf", "QueueConnectionFactory", "-qnm", "dynamicQueues/T.ERR");
        // An empty body returns 0, yet nothing reaches the queue, as the 500 ms wait confirms.
        assertEquals(0, send(empty, new byte[0]));
        empty.Close();
        assertNull(consumer("T.ERR").receive(500));
    }

    @Test
    public void mainPrintsArgumentsAndRetcode() {
        // Resets the static length so main does not reuse a length left by an earlier test.
        Sender.bufferLen = 0;
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // Output is captured and System.out restored in finally, so a failing main cannot leave
        // standard output redirected.
        System.setOut(new PrintStream(printed, true));
        try {
            Sender.main(options("-qcf", "QueueConnectionFactory", "-qnm", "dynamicQueues/T.MAIN", "-debug", "yes"));
        } finally {
            System.setOut(out);
        }
        // With -debug yes, main prints the URL line checked here.
        assertTrue(printed.toString().contains("URL:     " + url));
        assertTrue(printed.toString().contains("retcode: 0"));
    }

    @Test
    public void noOptionsPrintsUsageAndExitsWith1() throws Exception {
        // A child JVM runs main with no arguments so its exit status can be read; stderr is merged
        // so the usage text is found on either stream.
        Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
                "-cp", System.getProperty("java.class.path"), "Sender").redirectErrorStream(true).start();
        // All output is read before waitFor so the child cannot block on a full pipe.
        String printed = new String(p.getInputStream().readAllBytes());
        assertEquals(1, p.waitFor());
        assertTrue(printed.contains("Sender <options> <values>"));
    }

    @Test
    public void verifyHostNameTakesExactOrWildcardName() throws Exception {
        Sender sender = new Sender();
        // Accepted when the second argument matches the third case-insensitively although the
        // first differs; the next call, with a null second argument, accepts the first matching
        // the wildcard, and the mismatch at 305 must throw JMSSecurityException.
        sender.verifyHostName("other.example.org", "broker.example.com", "BROKER.example.com", null);
        sender.verifyHostName("broker.example.com", null, "*.example.com", null);
        try {
            sender.verifyHostName("broker.example.com", "broker.example.org", "*.example.com", null);
            fail("a name that does not match was accepted");
        } catch (JMSSecurityException expected) {
        }
    }
}

/*
 * Sends one JMS message, text or bytes, to a queue or a topic, drawing its settings and payload
 * from state inherited from JMSObject. main sets the call order: Initialize, Open, Send, Commit,
 * Close. Open takes one of two setups: a generic Session and MessageProducer when
 * security_protocol is the SSL value, otherwise a queue- or topic-specific session whose
 * connection is then started. Send checks the session that matches the branch Open took, copies
 * bufferLen bytes from the shared buffer into a message, and sends it. Close releases whichever
 * connection, session and producer objects are non-null, then hands off to the superclass.
 */
import java.util.Enumeration;

import javax.jms.BytesMessage;
import javax.jms.MessageProducer;
import javax.jms.Session;
import javax.jms.TextMessage;

public class Sender extends JMSObject
{
	/**
	 * Set by Open on either path, used by Send and released by Close; Send refuses to run while it
	 * is still null.
	 */
	private MessageProducer msgProducer = null;

	public Sender()
	{
		super();
	}

	/**
	 * Printed by main when no arguments are given; the process then exits with status 1.
	 */
	protected void Usage()
	{
		System.out.println("Sender <options> <values>");
		System.out.println("where possible options include: ");
		System.out.println("  -url      <providerUrl>");
		System.out.println("  -icf      <initContextFactoryName>");
		System.out.println("  -qcf      <queueConnectionFactoryName>");
		System.out.println("  -qnm      <queueName>");
		System.out.println("  -tcf      <topicConnectionFactoryName>");
		System.out.println("  -tnm      <topicName>");
		System.out.println("  -quser    <queue/topicConnectionUsername>");
		System.out.println("  -qpwd     <queue/topicConnectionPassword>");
		System.out.println("  -transx   <numberMessages>");
		System.out.println("  -bksz     <maxBlockSize>");
		System.out.println("  -pack     <numberRecordsPerMessage>");
		System.out.println("  -msgtype  <messageType>");
		System.out.println(" *Optional Properties for JNDI Context Environment* ");
		System.out.println("  -PROVIDER_URL             <providerUrl>");
		System.out.println("  -INITIAL_CONTEXT_FACTORY  <initContextFactoryName>");
		System.out.println("  -SECURITY_AUTHENTICATION  <securityLevel>");
		System.out.println("  -SECURITY_PRINCIPAL       <user>");
		System.out.println("  -SECURITY_CREDENTIALS     <password>");
		System.out.println("  -SECURITY_PROTOCOL        <securityProtocol>");
	}

	/**
	 * Prints only when debug is set, and masks both passwords with asterisks instead of echoing
	 * them.
	 */
	protected void PrintArgs()
	{
		if (!debug)
			return;

		System.out.println("  --- Sender.PrintArgs(): ");
		System.out.println("  --- URL:     " + url);
		System.out.println("  --- ICF:     " + icf);
		System.out.println("  --- QCF:     " + qcf);
		System.out.println("  --- QNM:     " + qnm);
		System.out.println("  --- TCF:     " + tcf);
		System.out.println("  --- TNM:     " + tnm);
		System.out.println("  --- QUSER:   " + quser);
		System.out.println("  --- QPWD:    **********");
		System.out.println("  --- TRANSX:  " + transx);
		System.out.println("  --- BKSZ:    " + blkSize);
		System.out.println("  --- PACK:    " + blkFactor);
		System.out.println("  --- MSGTYPE: " + msgType);
		if (security_authentication != null)
			System.out.println("  --- SECURITY_AUTHENTICATION: " + security_authentication);
		if (security_principal != null)
			System.out.println("  --- SECURITY_PRINCIPAL: " + security_principal);
		if (security_credentials != null)
			System.out.println("  --- SECURITY_CREDENTIALS: **********");
		if (security_protocol != null)
			System.out.println("  --- SECURITY_PROTOCOL: " + security_protocol);
		// Extra pParams entries are printed in whatever order propertyNames enumerates them.
		if (pParams.size() > 0)
		{
			Enumeration enumeration = pParams.propertyNames();
			while (enumeration.hasMoreElements())
			{
				String key = (String) enumeration.nextElement();
				System.out.println("  --- " + key + ":  " + pParams.getProperty(key));
			}
		}
	}

	/**
	 * The base Open must return pmrcOK first; any exception while building the session or producer
	 * is logged and returns pmrcFailure.
	 */
	public int Open()
	{
		LogInfoMessage("Sender.Open()");

		retCode = super.Open();
		if (retCode != pmrcOK)
			return retCode;
		// On this path the queue or topic is created here by name from qnm or tnm, whereas the
		// other path uses the queue or topic fields as they already stand.
		if ( (security_protocol != null) && security_protocol.equalsIgnoreCase("TIBCOSSL") )
		{
			try
			{
				session = connection.createSession(transacted, Session.AUTO_ACKNOWLEDGE);

				if(useQueue)
				{
					queue = session.createQueue(qnm);
					msgProducer = session.createProducer(queue);
				}
				else
				{
					topic = session.createTopic(tnm);
					msgProducer = session.createProducer(topic);
				}
			}
			catch (Exception e)
			{
				msgStr = "Error => Open() Creating Topic Session: " + e.getMessage();
				LogMessage(msgStr);
				return pmrcFailure;
			}
		}
		else
		{
			try
			{
				LogInfoMessage("tranx " + transacted);
				if (useQueue)
				{
					queueSession = queueConnection.createQueueSession(transacted,
							Session.AUTO_ACKNOWLEDGE);
					msgProducer = queueSession.createSender(queue);
					// The connection is started only after the session and producer exist.
					queueConnection.start();
				}
				else
				{
					topicSession = topicConnection.createTopicSession(transacted,
							Session.AUTO_ACKNOWLEDGE);
					msgProducer = topicSession.createPublisher(topic);
					topicConnection.start();
				}
			}
			catch (Exception e)
			{
				msgStr = "Error => Open() Creating Topic Session: " + e.getMessage();
				LogMessage(msgStr);
				return pmrcFailure;
			}
		}
		return pmrcOK;
	}

	/**
	 * Sends at most one message; a bufferLen of zero only logs, leaves msgCount unchanged and
	 * still returns pmrcOK.
	 */
	public int Send()
	{
		LogInfoMessage("Send()");
		startTime = System.currentTimeMillis();

		retCode = pmrcOK;
		commit = false;

		// These checks mirror the branch in Open, so the same security_protocol value must be in
		// effect for both calls.
		if ( (security_protocol != null) && security_protocol.equalsIgnoreCase("TIBCOSSL") )
		{
			if (msgProducer == null)
			{
				msgStr = "Error => Send() Send queue is not defined";
				LogMessage(msgStr);
				return pmrcFailure;
			}
			if (session == null)
			{
				msgStr = "Error => Send() session is not defined";
				LogMessage(msgStr);
				return pmrcFailure;
			}
		}
		else
		{
			if (useQueue)
			{
				if (queueSession == null)
				{
					msgStr = "Error => Send() Queue Session is not defined";
					LogMessage(msgStr);
					return pmrcFailure;
				}
			}
			else
			{
				if (topicSession == null)
				{
					msgStr = "Error => Send() Topic Session is not defined";
					LogMessage(msgStr);
					return pmrcFailure;
				}
			}
			if (msgProducer == null)
			{
				msgStr = "Error => Send() Send queue is not defined";
				LogMessage(msgStr);
				return pmrcFailure;
			}
		}

		try
		{
			// The comparison is case-sensitive, so any other msgType, including "text", takes the
			// bytes path; a null msgType throws inside the try and yields pmrcFailure.
			if (msgType.equals("TEXT"))
			{
				TextMessage txtMsg = null;
				if ( (security_protocol != null) && security_protocol.equalsIgnoreCase("TIBCOSSL") )
					txtMsg = session.createTextMessage();
				else
				{
					if (useQueue)
						txtMsg = queueSession.createTextMessage();
					else
						txtMsg = topicSession.createTextMessage();
				}
				if (txtMsg == null)
				{
					msgStr = "Error => Send() TextMessage is not defined";
					LogMessage(msgStr);
					return pmrcFailure;
				}

				LogInfoMessage("Send: Text Message Length " + bufferLen);
				if (bufferLen > 0)
				{
					msgCount++;
					// Rewinding makes the copy start at position zero, whatever earlier reads did
					// to the buffer position.
					buffer.rewind();
					msgInBytes = new byte[bufferLen];
					buffer.get(msgInBytes);
					String retStr;
					// javaCharSetName is resolved through charSets only when it is empty and is
					// then reused on later sends; "ASCII" in any case decodes with the platform
					// default, and an unsupported name throws and gives pmrcFailure.
					if (charSetName != null && charSetName.length() > 0)
					{
						if (charSets == null)
							charSets = new CharSets(debug);
						if (javaCharSetName == null || javaCharSetName.length() == 0)
							javaCharSetName = charSets.Get(charSetName);
						if (javaCharSetName.toUpperCase().equals("ASCII"))
							retStr = new String(msgInBytes);
						else
							retStr = new String(msgInBytes, javaCharSetName);
					}
					else
						retStr = new String(msgInBytes);
					// Counts characters, not bytes, so it can differ from the length logged above:
					// six UTF-8 bytes that encode three two-byte characters give 3 here and 6
					// above.
					LogInfoMessage("Send: Encoded Text Message Length " + retStr.length());
					txtMsg.setText(retStr);
					msgProducer.send(txtMsg);
				}
				else
				{
					msgStr = "Zero buffer length received for Send Message.";
					LogMessage(msgStr);
				}
			}
			else
			{
				BytesMessage byteMsg = null;
				if ( (security_protocol != null) && security_protocol.equalsIgnoreCase("TIBCOSSL") )
				{
					byteMsg = session.createBytesMessage();
					if (byteMsg == null)
					{
						msgStr = "Error => Send() Byte Message is not defined";
						LogMessage(msgStr);
						return pmrcFailure;
					}
				}
				else
				{
					if (useQueue)
						byteMsg = queueSession.createBytesMessage();
					else
						byteMsg = topicSession.createBytesMessage();
				}
				// On the SSL path a null message was already rejected above, so this check matters
				// for the queue and topic sessions.
				if (byteMsg == null)
				{
					msgStr = "Error => Send() Byte Message is not defined";
					LogMessage(msgStr);
					return pmrcFailure;
				}
				LogInfoMessage("Send: Byte Buffer Length " + bufferLen);
				if (bufferLen > 0)
				{
					msgCount++;
					buffer.rewind();
					msgInBytes = new byte[bufferLen];
					buffer.get(msgInBytes);
					byteMsg.writeBytes(msgInBytes);
					msgProducer.send(byteMsg);
				}
				else
				{
					msgStr = "Zero buffer length received for Send Message.";
					LogMessage(msgStr);
				}
			}
		}
		catch (Exception e)
		{
			msgStr = "Error => Send() Send messages: " + e.toString();
			LogMessage(msgStr);
			retCode = pmrcFailure;
		}
		// A failed send returns before the timing fields and the commit flag are updated.
		if (retCode == pmrcFailure)
			return retCode;

		stopTime = System.currentTimeMillis();
		// diffTime is measured from the start of Send, so it covers the checks, message building
		// and the send itself.
		diffTime = System.currentTimeMillis() - startTime;

		// The commit flag is only set here; the transaction itself is committed by the separate
		// Commit step that main calls afterwards.
		if (transacted)
		{
			commit = true;
		}
		return retCode;
	}

	/**
	 * Closing runs in a fixed order: the generic connection, the producer, then the queue and
	 * topic objects; the first exception stops the rest, skips super.Close and returns
	 * pmrcFailure.
	 */
	public int Close()
	{
		LogInfoMessage("Close()");
		try
		{
			if (connection != null)
				connection.close();
			if (msgProducer != null)
				msgProducer.close();
			if (queueConnection != null)
			{
				if (queueSession != null)
					queueSession.close();
				if (msgProducer != null)
					msgProducer.close();
				queueConnection.stop();
				queueConnection.close();
			}
			if (topicConnection != null)
			{
				if (topicSession != null)
					topicSession.close();
				if (msgProducer != null)
					msgProducer.close();
				topicConnection.stop();
				topicConnection.close();
			}
			retCode = super.Close();
		}
		catch (Exception e)
		{
			msgStr = "Close()- Error occur in closing queue connection: " + e.toString();
			LogMessage(msgStr);
			return pmrcFailure;
		}
		return pmrcOK;
	}

	/**
	 * The printed times span the whole run, including connection setup in Open, not just the send;
	 * an exception anywhere is printed and the process ends without calling Close.
	 */
	public static void main(String[] args)
	{
		try
		{
			long start_time = System.currentTimeMillis();
			int retcode;
			int redelivered;
			Sender sender = new Sender();
			if (args == null || args.length < 1)
			{
				sender.Usage();
				System.exit(1);
			}
			retcode = sender.Initialize(args);
			// A failed Initialize ends the process with status 0, unlike the no-argument case,
			// which exits with 1.
			if (retcode == pmrcFailure)
				System.exit(0);
			retcode = sender.Open();
			System.out.println("Before Send:");
			retcode = sender.Send();
			long stop_time = System.currentTimeMillis();
			// JMSRedelivered comes from the superclass, and its result is only printed.
			redelivered = sender.JMSRedelivered();
			System.out.println("retcode: " + retcode);
			System.out.println("Redelivered " + redelivered);
			System.out.println("start time - " + start_time);
			System.out.println("stop time - " + stop_time);
			System.out.println("diff time - " + (stop_time - start_time));
			sender.Commit();
			sender.Close();
		}
		catch (Exception e)
		{
			System.out.println("main()- Exception occurred: " + e.toString());
		}
	}
}

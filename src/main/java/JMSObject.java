/*
 * Sets up a JMS client connection to either a queue or a topic. Initialize turns name/value
 * argument pairs into fields and into a JNDI environment, prints them when debug is on, and checks
 * them. Open then turns those fields into JVM SSL system properties and JNDI entries, creates the
 * initial context, looks up the connection factory (and, outside the special SSL protocol path,
 * the destination) and opens a connection. Initialize must run before Open, because only CheckArgs
 * sets useQueue. Results are integer return codes (0 success, 34 failure), and several static
 * fields are shared by every instance.
 */
import java.nio.ByteBuffer;
import java.security.cert.X509Certificate;
import java.util.Enumeration;
import java.util.Properties;
import java.util.Vector;

import javax.jms.Connection;
import javax.jms.ConnectionFactory;
import javax.jms.Destination;
import javax.jms.JMSSecurityException;
import javax.jms.Queue;
import javax.jms.QueueConnection;
import javax.jms.QueueConnectionFactory;
import javax.jms.QueueSession;
import javax.jms.Session;
import javax.jms.Topic;
import javax.jms.TopicConnection;
import javax.jms.TopicConnectionFactory;
import javax.jms.TopicSession;
import javax.naming.Context;
import javax.naming.InitialContext;

/*
=============================================================================
                           JMSObject.java                                     

 Superclass of the JMS client side wrapper does the most of the grunge work 
 checks the input parameters, constructs generic properties, finds the 
 JMS connection factory, JMS destination and creates the JMS connection.

=============================================================================*/


/**
 * superclass of the JMS client side wrapper
 */
public class JMSObject {

    /** Version string */
    protected static final String VERSION = "17.00.00.00";

    /** White spaces as defined in the CSG portion of the JMS API */
    protected static final String WHITESPACE = " \n\t\r\f" + '\0';

    /* Misc */
    /** Buffer size: min */
    protected static final int MINBKSZ = 1;
    /** Buffer size: max */
    protected static final int MAXBKSZ = 16777216;
    /** Buffer size: default */
    protected static final int DEFBKSZ = 1048576;

    /** Receive wait time: default */
    private static final int DEFRWAIT = 1;
    /** Receive wait time: max */
    private static final int MAXRWAIT = 600;
    /** Sending latency: min */
    private static final int MINLATENCY = 1;
    /** Sending latency: max */
    private static final int MAXLATENCY = 600;
    /** Sending latency: default */
    private static final int DEFLATENCY = 5;

    /** Maximum transactions block */
    protected static final int MAXTRANSX = 100000;
    /** Maximum pack factor */
    protected static final int MAXPACK = 100000;

    /** Return code: Success */
    protected static final int pmrcOK = 0;
    /** Return code: Failure */
    protected static final int pmrcFailure = 34;
    /** Return code: EOF detected */
    protected static final int pmrcEOF = 9;
    /** Return code: Timeout */
    protected static final int pmrcTimeout = 55;

    /** Timeout feature flag */
    protected static int jtimeOutFeatureOn;
    /** Timeout expired flag */
    protected static int timeOutExpired;
    /** Timeout seconds */
    protected static long jtimeOutSeconds;

    /* JNDI Variables */
    /** Queue connection factory to lookup */
    protected QueueConnectionFactory queueConnectionFactory = null;
    /** queue connection */
    protected QueueConnection queueConnection = null;
    /** queue session */
    protected QueueSession queueSession = null;
    /** queue */
    protected Queue queue = null;
    /** Topic connection factory to lookup */
    protected TopicConnectionFactory topicConnectionFactory = null;
    /** topic connection */
    protected TopicConnection topicConnection = null;
    /** topic session */
    protected TopicSession topicSession = null;
    /** topic */
    protected Topic topic = null;
    /** Conneciton factory to lookup  */
    protected ConnectionFactory CFactory = null;
    /** connection */
    protected Connection connection = null;
    /** session */
    protected Session session = null;
    /** destination */
    protected Destination destination = null;
    /** JNDI Context */
    protected static Context ctx = null;

    /* Main parameters */
    /** JMS server URL */
    protected String url = null;
    /** Name of the initial context factory */
    protected String icf = null;
    /** Name of the looked up queue connection factory */
    protected String qcf = null;
    /** Name of the queue */
    protected String qnm = null;
    /** Name of the looked up topic connection factory */
    protected String tcf = null;
    /** Name of the topic */
    protected String tnm = null;
    /** Name of destination if queue connection factory is specified */
    protected String dnm = null;
    /** Client id **/
    protected String cid = null;

    /* Security characteristics*/

    /** Security authencication */
    protected String security_authentication = null;

    /** Security credentials */
    protected String security_credentials = null;

    /** Security principal */
    protected String security_principal = null;

    /** Security protocol */
    protected String security_protocol = null;

    /* Misc parameters */
    /** Number of messages per transaction. Values between 1 and 100000 */
    protected int transx = 1;
    /** Time to wait for a msg or to be ready */
    protected int rwait = DEFRWAIT;
    /** Time to wait between sending messages in a group */
    protected int latency = DEFLATENCY;
    /** Yes - dump msgs in the output/STDOUT, no - don't dump */
    protected boolean dump = false;
    /** End of file Yes/No.  All msgs in a buffer have same status */
    protected boolean beof = false;
    /** Yes - JMS Queue destination, no - JMS Topic destination */
    protected boolean useQueue = false;
    /** Yes - tracing is enable on the client side wrapper. */
    protected boolean useTrace = false;
    /** Yes - latency is enabled. */
    protected boolean useLatency = false;
    /** Are we working with transactions? */
    protected boolean transacted = false;
    /** Commit the unit of work */
    protected boolean commit = false;
    /** Yes - debug is enable on the client wrapper. */
    protected boolean debug = false;
    /** Block size or buffer size in bytes */
    protected int blkSize = DEFBKSZ;

    /** SSL related params **/
    protected String ssl_trustore_location = null;
    /**
     * Open copies this into the JVM-wide javax.net.ssl.trustStorePassword property only when it is
     * set; PrintArgs prints it masked.
     */
    protected String ssl_trustore_password = null;
    /**
     * When set, Open copies this into the JVM-wide javax.net.ssl.keyStore property before the
     * initial context is created.
     */
    protected String ssl_keystore_location = null;
    protected String ssl_keystore_password = null;
    /**
     * Holds uppercase YES or NO after ParseArgs. YES turns on the JVM's SSL debug output and,
     * under the special SSL protocol, the naming provider's SSL trace.
     */
    protected String ssl_trace = null;
    
    /**
     * Byte array in which message is read.
     */
    protected byte[] msgInBytes = null;

    /** start time */
    protected long startTime;
    /** stop time */
    protected long stopTime;
    /** elapsed time */
    protected long diffTime;

    /** return code */
    protected int retCode = 0;

    /** redelivered */
    protected static int redelivered = 0;

    /** Total message count to read */
    protected static int msgCount = 0;
    /** Total message length */
    protected static int bufferLen;
    /** message id */
    protected static String msgId;

    /** buffer */
    protected ByteBuffer buffer;

    /** Placeholder String to construct error/log messages */
    protected String msgStr;

    /** Pre-Defined JMS_SAG_CHARSET for Character Set */
    protected String charSetName = null;

    /** Pre-defined java specific charset name from the CharSetmap. */
    protected String javaCharSetName = null;

    /* Pack factor */
    protected int blkFactor = 1;

    /** Queue username */
    protected String quser = null;
    /** Queue password */
    protected String qpwd = null;

    /** message type: TEXT or BINARY */
    protected String msgType = "BINARY";

    /** Context environment */
    protected Properties contextEnv = null;

    /** properties */
    protected Properties pParams = null;

    /** character sets */
    protected CharSets charSets = null;

    /** SSL related params */
    protected String ssl_identity = null;
    /**
     * Whenever ssl_identity is set under the special SSL protocol, Open requires this to be set
     * too and otherwise ends the whole process.
     */
    protected String ssl_password = null;
    /**
     * Added to the naming environment only under the special SSL protocol, and only when given.
     */
    protected String ssl_vendor = null;
    /**
     * Set by the option's presence alone: the value that follows SSL_DEBUG_TRACE is read but
     * ignored.
     */
    protected boolean ssl_debug_trace = false;
    /**
     * Defaults to true. Any value other than TRUE (in any case) clears it, and only a cleared
     * value puts a disable entry into the naming environment.
     */
    protected boolean ssl_verify_hostname = true;
    /**
     * Defaults to true, but Open still disables host verification when no SSL_TRUSTED value was
     * given.
     */
    protected boolean ssl_verify_host = true;
    protected String ssl_expected_hostname = null;
    /**
     * The SSL_TRUSTED option may repeat, and each value is appended in order. The field stays null
     * when the option never appears.
     */
    protected Vector<String> ssl_trusted = null;
    /**
     * Collects every SSL_ISSUER value in order. It stays null until the first one arrives.
     */
    protected Vector<String> ssl_issuers = null;
    /**
     * Open passes this on only together with ssl_identity; on its own it has no effect there.
     */
    protected String ssl_private_key = null;
    /**
     * Parsed like the verify flags: TRUE in any case sets it, and any other value clears it.
     */
    protected boolean ssl_custom = false;
    protected String ssl_ciphers = null;

    /* ADD_LINE_FEED */
    protected int alf = 0; //false

    /* DEFERRED_MODE */
    protected int deferred_mode = 0; //false

    /* LOB Directory Path */
    protected String lobdirpath = null;

    /* Message Quote */
    protected String msgOpenQuote = null;
    /**
     * MESSAGE_QUOTE sets both quotes, so a MESSAGE_OPEN_QUOTE or MESSAGE_CLOSE_QUOTE given after
     * it overrides just one side.
     */
    protected String msgCloseQuote = null;

    /* FollowtheMaster */
    protected String FollowTheMaster = null;

    /* Reconnection Attempts to Master */
    protected int reconnect_attempts = 5;
    /**
     * The reconnect wait in Commit runs only while this is true, and Commit clears it each time
     * the wait runs.
     */
    protected boolean reconnect = false;

    /**
     * superclass of the JMS client wrapper -- constructor
     */
    JMSObject() {
        // msgCount is static, so constructing any instance resets the count seen by all instances.
        msgCount = 0;
        retCode = 0;
        // contextEnv gathers JNDI entries during ParseArgs before Open adds its own. pParams keeps
        // the raw unrecognised options so PrintArgs can show them.
        contextEnv = new Properties();
        pParams = new Properties();
    }

    /**
     * Logging method
     * @param msg the log message
     */
    protected void LogInfoMessage(String msg) {
        // Informational output appears only when debug was set, either by SetDebug or by a DEBUG
        // YES argument.
        if (debug) {
            System.out.println("  --- " + msg);
        }
    }

    /**
     * Logging method
     * @param msg the log message
     */
    protected void LogMessage(String msg) {
        // Prints unconditionally, so every error message reaches standard output even with debug
        // off.
        System.out.println("  --- " + msg);
    }

    /** 
     * Sets the debug level 1 - on, otherwise off
     * @param on specified debug level
     */
    protected void SetDebug(int on) {
        // Only exactly 1 enables debug; 0, 2 or -1 all disable it.
        debug = (on == 1) ? true : false;
    }

    /** 
     * Parses input arguments and initializes the corresponding fields
     * @param args command line arguments supplied to initialize the JMSG wrapper
     * @exception Exception handled if there is an exception 
     */
    private void ParseArgs(String[] args) throws Exception {
        // Arguments are read as consecutive name/value pairs. Any invalid value throws at once, so
        // options after a bad one are never applied and the exception goes up to Initialize.
        LogInfoMessage("ParseArgs() ");
        int i;
        Class<?> cl = Context.class;
        /** loop through all the parameters passed in the init string and
            extract the information */
        for (i = 0; i < args.length; i = (i + 2)) {
            // One leading '-' is stripped and the name is uppercased, so "-bksz", "BKSZ" and
            // "bksz" all match. The value keeps its original case.
            String opt = args[i].charAt(0) == '-' ?
                args[i].substring(1) : args[i];
            String optCmp = opt.toUpperCase(),
                tmp = args[i + 1];

            /** start parsing and processing */
            if (optCmp.equals("URL")) {
                url = tmp;
            } else if (optCmp.equals("ICF")) {
                icf = tmp;
            } else if (optCmp.equals("QCF")) {
                qcf = tmp;
            } else if (optCmp.equals("QNM")) {
                qnm = tmp;
            } else if (optCmp.equals("TCF")) {
                tcf = tmp;
            } else if (optCmp.equals("TNM")) {
                tnm = tmp;
            } else if (optCmp.equals("DNM")) {
                dnm = tmp;
            } else if (optCmp.equals("CID")) {
                cid = tmp;
            } else if (optCmp.equals("QUSER")) {
                quser = tmp;
            } else if (optCmp.equals("QPWD")) {
                qpwd = tmp;
            } else if (optCmp.equals("TRANSX")) {
                // A non-numeric value makes Integer.parseInt throw NumberFormatException, which
                // Initialize turns into pmrcFailure. This applies to every numeric option.
                transx = Integer.parseInt(tmp);
                if ((transx <= 0) || (transx > MAXTRANSX)) {
                    msgStr = "Error => ParseArgs() "
                        + "Invalid input 'transx' value." + transx;
                    LogMessage(msgStr);
                    throw new Exception(msgStr);
                }
                // Any accepted TRANSX value, even 1, switches on transacted mode. Without the
                // option the field stays false and transx stays 1.
                transacted = true;
            } else if (optCmp.equals("BKSZ")) {
                // Accepted range is 1 to 16777216 bytes; the default is 1048576.
                blkSize = Integer.parseInt(tmp);
                if ((blkSize < MINBKSZ) || (blkSize > MAXBKSZ)) {
                    msgStr = "Error => ParseArgs() "
                        + "Invalid input 'bksz' value. " + blkSize;
                    LogMessage(msgStr);
                    throw new Exception(msgStr);
                }
            } else if (optCmp.equals("PACK")) {
                blkFactor = Integer.parseInt(tmp);
                if ((blkFactor <= 0) || (blkFactor > MAXPACK)) {
                    msgStr = "Error => ParseArgs() "
                        + "Invalid input 'pack' value. " + blkFactor;
                    LogMessage(msgStr);
                    throw new Exception(msgStr);
                }
            } else if (optCmp.equals("RWAIT")) {
                rwait = Integer.parseInt(tmp);
                // Accepts -1 through 600. The -1 case is then stored as 0, so "rwait -1" and
                // "rwait 0" end up identical.
                if ((rwait < -1) || (rwait > MAXRWAIT)) {
                    msgStr = "Error => ParseArgs() "
                        + "Invalid input 'rwait' value " + rwait;
                    LogMessage(msgStr);
                    throw new Exception(msgStr);
                }
                /* -1 is mapped to 0 */
                rwait = (rwait == -1) ? 0 : rwait;
            } else if (optCmp.equals("DUMP")) {
                // YES in any case enables message dumping; every other value disables it.
                dump =
                    (tmp.toUpperCase().equals("YES")) ? true : false;
            } else if (optCmp.equals("LATENCY")) {
                latency = Integer.parseInt(tmp);
                if ((latency < MINLATENCY) || (latency > MAXLATENCY)) {
                    msgStr = "Error => ParseArgs() "
                        + "Invalid input 'latency' value " + latency;
                    LogMessage(msgStr);
                    throw new Exception(msgStr);
                }
            } else if (optCmp.equals("DEBUG")) {
                debug =
                    (tmp.toUpperCase().equals("YES")) ? true : false;
            } else if (optCmp.equals("MSGTYPE")) {
                // Stored uppercase, so "text" and "Binary" are accepted and later compare as TEXT
                // and BINARY.
                msgType = tmp.toUpperCase();
                if (!(msgType.equals("TEXT") || msgType.equals("BINARY"))) {
                    msgStr = "Error => ParseArgs() "
                        + "Invalid input 'msgtype' value." + tmp;
                    LogMessage(msgStr);
                    throw new Exception(msgStr);
                }
            } else if (optCmp.equals("SECURITY_AUTHENTICATION")) {
                security_authentication = tmp;
                // Unlike most options this comparison is case-sensitive: "simple" passes but
                // "Simple" is rejected.
                if ((!security_authentication.equals("none"))
                        && (!security_authentication.equals("simple"))
                        && (!security_authentication.equals("strong"))) {
                    msgStr = "Error => ParseArgs() "
                        + "Invalid input 'SECURITY_AUTHENTICATION' value." + tmp;
                    LogMessage(msgStr);
                    throw new Exception(msgStr);
                }
            } else if (optCmp.equals("SECURITY_CREDENTIALS")) {
                security_credentials = tmp;
            } else if (optCmp.equals("SECURITY_PRINCIPAL")) {
                security_principal = tmp;
            } else if (optCmp.equals("SECURITY_PROTOCOL")) {
                security_protocol = tmp;
            } else if (optCmp.equals("SSL_TRUSTSTORE_LOCATION")) {
                ssl_trustore_location = tmp;
            } else if (optCmp.equals("SSL_TRUSTSTORE_PASSWORD")) {
                ssl_trustore_password = tmp;
            } else if (optCmp.equals("SSL_KEYSTORE_LOCATION")) {
                ssl_keystore_location = tmp;
            } else if (optCmp.equals("SSL_KEYSTORE_PASSWORD")) {
                ssl_keystore_password = tmp;
            } else if (optCmp.equals("SSL_TRACE")) {
                // Stored uppercase, so Open compares it against "YES" only.
                ssl_trace = tmp.toUpperCase();
                if (!(ssl_trace.equals("YES") || ssl_trace.equals("NO"))) {
                    msgStr = "Error => ParseArgs() "
                        + "Invalid input 'SSL_TRACE' value." + ssl_trace;
                    LogMessage(msgStr);
                    throw new Exception(msgStr);
                }
            } else if (optCmp.equals("SSL_PASSWORD")) {
                ssl_password = tmp;
            } else if (optCmp.equals("SSL_IDENTITY")) {
                ssl_identity = tmp;
            } else if (optCmp.equals("SSL_VENDOR")) {
                ssl_vendor = tmp;
            } else if (optCmp.equals("SSL_DEBUG_TRACE")) {
                ssl_debug_trace = true;
            } else if (optCmp.equals("SSL_VERIFY_HOSTNAME")) {
                // Only TRUE in any case sets the flag; "yes" or "1" clears it.
                if (tmp.toUpperCase().equals("TRUE")) {
                    ssl_verify_hostname = true;
                } else {
                    ssl_verify_hostname = false;
                }
            } else if (optCmp.equals("SSL_VERIFY_HOST")) {
                if (tmp.toUpperCase().equals("TRUE")) {
                    ssl_verify_host = true;
                } else {
                    ssl_verify_host = false;
                }
            } else if (optCmp.equals("SSL_EXPECTED_HOSTNAME")) {
                ssl_expected_hostname = tmp;
            } else if (optCmp.equals("SSL_TRUSTED")) {
                // Each SSL_TRUSTED pair adds one entry, so several trusted certificates are given
                // by repeating the option.
                if (tmp != null) {
                    if (ssl_trusted == null) {
                        ssl_trusted = new Vector<String>();
                    }
                    ssl_trusted.addElement(tmp);
                }
            } else if (optCmp.equals("SSL_ISSUER")) {
                if (tmp != null) {
                    if (ssl_issuers == null) {
                        ssl_issuers = new Vector<String>();
                    }
                    ssl_issuers.addElement(tmp);
                }
            } else if (optCmp.equals("SSL_PRIVATE_KEY")) {
                ssl_private_key = tmp;
            } else if (optCmp.equals("SSL_CUSTOM")) {
                if (tmp.toUpperCase().equals("TRUE")) {
                    ssl_custom = true;
                } else {
                    ssl_custom = false;
                }
            } else if (optCmp.equals("SSL_CIPHERS")) {
                ssl_ciphers = tmp;
            } else if (optCmp.equals("DEFERRED_MODE")) {
                // YES sets the flag to 1. NO is accepted but leaves the current value unchanged,
                // which is 0 unless an earlier YES appeared.
                String defer = tmp.toUpperCase();
                if (!(defer.equals("YES") || defer.equals("NO"))) {
                    msgStr = "Error => ParseArgs() "
                        + "Invalid input 'DEFERREDMODE' value." + defer;
                    LogMessage(msgStr);
                    throw new Exception(msgStr);
                }
                if (defer.equals("YES")) {
                    deferred_mode = 1; //true
                }

            } else if (optCmp.equals("ADD_LINE_FEED")) {
                // Same pattern as DEFERRED_MODE: only YES changes alf, and NO keeps what is
                // already there.
                String addLineFeed = tmp.toUpperCase();
                if (!(addLineFeed.equals("YES") || addLineFeed.equals("NO"))) {
                    msgStr = "Error => ParseArgs() "
                        + "Invalid input 'ADD_LINE_FEED' value." + addLineFeed;
                    LogMessage(msgStr);
                    throw new Exception(msgStr);
                }
                if (addLineFeed.equals("YES")) {
                    alf = 1; //true
                }
            } else if (optCmp.equals("MESSAGE_QUOTE")) {
                // This rejects only a null array element. An empty string is accepted and stored
                // as the quote.
                if (tmp == null) {
                    msgStr = "Error => ParseArgs() "
                        + "Invalid 'MESSAGE_QUOTE' value." + tmp;
                    LogMessage(msgStr);
                    throw new Exception(msgStr);
                }
                msgOpenQuote = tmp;
                msgCloseQuote = tmp;
            } else if (optCmp.equals("MESSAGE_OPEN_QUOTE")) {
                if (tmp == null) {
                    msgStr = "Error => ParseArgs() "
                        + "Invalid 'MESSAGE_OPEN_QUOTE' value." + tmp;
                    LogMessage(msgStr);
                    throw new Exception(msgStr);
                }
                msgOpenQuote = tmp;
            } else if (optCmp.equals("MESSAGE_CLOSE_QUOTE")) {
                if (tmp == null) {
                    msgStr = "Error => ParseArgs() "
                        + "Invalid 'MESSAGE_CLOSE_QUOTE' value." + tmp;
                    LogMessage(msgStr);
                    throw new Exception(msgStr);
                }
                msgCloseQuote = tmp;
            } else if (optCmp.equals("LOBDIRPATH")) {
                // Despite the message, only a null element is rejected here; an empty string
                // becomes the directory path.
                if (tmp == null) {
                    msgStr = "Error => ParseArgs() "
                        + "'LOBDIRPATH' value cannot be empty" + tmp;
                    LogMessage(msgStr);
                    throw new Exception(msgStr);
                }
                lobdirpath = tmp;
            } else if (optCmp.equals("SAG_FOLLOWTHEMASTER")) {
                // Stored uppercase. Open sets the FollowTheMaster system property only for YES,
                // and Commit tests this same field.
                FollowTheMaster = tmp.toUpperCase();
                if (!(FollowTheMaster.equals("YES") || FollowTheMaster.equals("NO"))) {
                    msgStr = "Error => ParseArgs() "
                        + "Invalid input 'SAG_FollowTheMaster' value." + tmp;
                    LogMessage(msgStr);
                    throw new Exception(msgStr);
                }
            } else if (optCmp.equals("RECONNECT_ATTEMPTS")) {
                // No range check here. A negative value turns off Commit's reconnect wait, because
                // Commit requires reconnect_attempts >= 0.
                reconnect_attempts = Integer.parseInt(tmp);
            }
            /* Default catch: option must name a javax.naming.Context constant */
            else {
                // The raw option is recorded before it is validated. If the lookup fails, the
                // exception still aborts initialization.
                pParams.put(optCmp, tmp);
                try {
                    // Reflection reads a static field of javax.naming.Context named exactly as the
                    // uppercased option. For example "batchsize 50" finds BATCHSIZE, whose value
                    // "java.naming.batchsize" becomes the key. Options with their own branch above
                    // never reach this path.
                    String propName = cl.getDeclaredField(optCmp).get(cl).toString();
                    contextEnv.put(propName, tmp);
                } catch (NoSuchFieldException nse) {
                    msgStr = "Error => ParseArgs() "
                        + "Invalid command option in Init string. Option - "
                        + optCmp;
                    LogMessage(msgStr);
                    throw new Exception(msgStr);
                } catch (Exception e) {
                    msgStr = "Error => ParseArgs(): " +
                        e.toString();
                    LogMessage(msgStr);
                    throw new Exception(msgStr);
                }
            }
        }
    }

    /** 
     * Print input arguments supplied to the JMSG wrapper
     */
    protected void PrintArgs() {
        // Does nothing unless debug is on. Because it runs after ParseArgs, a DEBUG YES argument
        // is enough to enable it.
        if (!debug) return;
        System.out.println("  --- JMSObject.PrintArgs()");
        System.out.println("  --- URL:     " + url);
        System.out.println("  --- ICF:     " + icf);
        System.out.println("  --- QCF:     " + qcf);
        System.out.println("  --- QNM:     " + qnm);
        System.out.println("  --- TCF:     " + tcf);
        System.out.println("  --- TNM:     " + tnm);
        System.out.println("  --- DNM:     " + dnm);
        System.out.println("  --- CID:     " + cid);
        System.out.println("  --- QUSER:   " + quser);
        // The queue password is always shown as asterisks, even when none was given.
        System.out.println("  --- QPWD:    " + "**********");
        System.out.println("  --- TRANSX:  " + transx);
        System.out.println("  --- BKSZ:    " + blkSize);
        System.out.println("  --- RWAIT:   " + rwait);
        System.out.println("  --- LATENCY: " + latency);
        System.out.println("  --- MSGTYPE: " + msgType);
        // Optional security and SSL settings are printed only when set, and their credentials and
        // passwords are masked.
        if (security_authentication != null) System.out.println("  --- SECURITY_AUTHENTICATION: " + security_authentication);
        if (security_principal != null) System.out.println("  --- SECURITY_PRINCIPAL: " + security_principal);
        if (security_credentials != null) System.out.println("  --- SECURITY_CREDENTIALS: " + "**********");
        if (security_protocol != null) System.out.println("  --- SECURITY_PROTOCOL: " + security_protocol);
        if (ssl_trustore_location != null) System.out.println("  --- SSL_TRUSTORE_LOCATION : " + ssl_trustore_location);
        if (ssl_trustore_password != null) System.out.println("  --- SSL_TRUSTORE_PASSWORD : " + "**************");
        if (ssl_keystore_location != null) System.out.println("  --- SSL_KEYSTORE_LOCATION : " + ssl_keystore_location);
        if (ssl_keystore_password != null) System.out.println("  --- SSL_KEYSTORE_PASSWORD : " + "**************");
        if (ssl_trace != null) System.out.println("  --- SSL_TRACE : " + ssl_trace);
        if (FollowTheMaster != null) System.out.println("  --- SAG_FollowTheMaster: " + FollowTheMaster);
        System.out.println("  --- RECONNECT_ATTEMPTS: " + reconnect_attempts);

        // Also lists the raw extra options that ParseArgs forwarded to the JNDI environment.
        if (pParams.size() > 0) {
            Enumeration names;
            for (names = pParams.propertyNames(); names.hasMoreElements();) {
                String s = (String) names.nextElement();
                System.out.println("  --- " + s + ":  " + pParams.getProperty(s));
            }
        }
    }

    /**
     * Checks input arguments supplied to the JMSG wrapper for validity
     */
    protected void CheckArgs() throws Exception {
        LogInfoMessage("CheckArgs()");

        // URL and ICF are the only settings required no matter which destination kind is used.
        if (url == null) {
            msgStr = "Error => CheckArgs() URL is not defined ";
            LogMessage(msgStr);
            throw new Exception(msgStr);
        }

        if (icf == null) {
            msgStr = "Error => CheckArgs() Initial context factory is not defined";
            LogMessage(msgStr);
            throw new Exception(msgStr);
        }

        // A password without a user is rejected. A user without a password is allowed, and Open
        // then passes a null password.
        if ((quser == null) && (qpwd != null)) {
            msgStr = "Error => CheckArgs() Username for Queue/Topic connection is not defined, "
                + "but password is defined.";
            LogMessage(msgStr);
            throw new Exception(msgStr);
        }

        // The product is computed as a long, so overflow is detected instead of wrapping. For
        // example 16777216 * 200 = 3355443200 exceeds 2147483647 and is rejected, while 16777216 *
        // 100 = 1677721600 passes; AllocBuffer relies on this check.
        if ((long) blkSize * transx > Integer.MAX_VALUE) {
            msgStr = "Error => CheckArgs() Buffer size 'bksz' * 'transx' is too large: "
                + ((long) blkSize * transx);
            LogMessage(msgStr);
            throw new Exception(msgStr);
        }

        /* Check use queue or use topic */
        useQueue = false;
        // When both a queue pair and a topic pair are complete, the queue wins. A name without its
        // factory, or a factory without its name, counts as missing.
        if ((qnm != null) && (qcf != null)) {
            useQueue = true;
        } else if ((tnm != null) && (tcf != null)) {
            useQueue = false;
        } else {
            msgStr = "Error => CheckArgs() Queue/Topic name or "
                + "QCF/TCF name is not defined";
            LogMessage(msgStr);
            throw new Exception(msgStr);
        }

        LogInfoMessage("useQ:    " + useQueue);
    }

    /**
     * Parse the input arguments supplied to the JMSG wrapper
     * @param args command line arguments supplied to initialize the JMSG wrapper
     */
    public int Initialize(String[] args) {
        // Parsing, printing and checking run in that order, and the first exception stops the
        // sequence. The caller sees 34 (pmrcFailure) and the message goes to standard output.
        LogInfoMessage("Initialize()");
        try {
            ParseArgs(args);
            PrintArgs();
            CheckArgs();
            return pmrcOK;
        } catch (Exception e) {
            msgStr = "Error => Initialize() " +
                e.toString();
            LogMessage(msgStr);
            return pmrcFailure;
        }
    }

    /*
     Open initial context - destination
     */
    public int Open() {
        LogInfoMessage("JMSObject.Open()");
        // These are JVM-wide system properties. They are set before the initial context is created
        // so the SSL layer can see them, and they stay in effect for every connection in the
        // process.
        if (ssl_trace != null) {
            if (ssl_trace.equals("YES")) {
                System.setProperty("javax.net.debug", "ssl");
            }
        }

        if (ssl_trustore_location != null) {
            System.setProperty("javax.net.ssl.trustStore", ssl_trustore_location);
        }

        if (ssl_trustore_password != null) {
            System.setProperty("javax.net.ssl.trustStorePassword", ssl_trustore_password);
        }

        if (ssl_keystore_location != null) {
            System.setProperty("javax.net.ssl.keyStore", ssl_keystore_location);
        }

        if (ssl_keystore_password != null) {
            System.setProperty("javax.net.ssl.keyStorePassword", ssl_keystore_password);
        }

        if (FollowTheMaster != null) {
            if (FollowTheMaster.equals("YES")) {
                System.setProperty("FollowTheMaster", "true");
            }
        }

        /* Initialize the contextEnv Hashtable with called parameters */
        contextEnv.put(Context.INITIAL_CONTEXT_FACTORY, icf);
        // These two puts replace any entries with the same keys that ParseArgs added through the
        // reflective path, for example an INITIAL_CONTEXT_FACTORY option.
        contextEnv.put(Context.PROVIDER_URL, url);

        if (security_principal != null) {
            contextEnv.put(Context.SECURITY_PRINCIPAL, security_principal);
        }
        if (security_credentials != null) {
            contextEnv.put(Context.SECURITY_CREDENTIALS, security_credentials);
        }
        if (security_authentication != null) {
            contextEnv.put(Context.SECURITY_AUTHENTICATION, security_authentication);
        }

        if (security_protocol != null) {
            // The special protocol value (matched in any case) is mapped to the plain "SSL"
            // protocol name. Any other value is passed through unchanged.
            if (security_protocol.equalsIgnoreCase("TIBCOSSL")) {
                contextEnv.put(Context.SECURITY_PROTOCOL, "SSL");
            } else {
                contextEnv.put(Context.SECURITY_PROTOCOL, security_protocol);
            }

        }

        // Under the special SSL protocol, provider-specific naming keys are added. Boolean values
        // are stored as objects, and the trusted certificate list is stored as the Vector itself.
        if (security_protocol != null) {
            if (security_protocol.equalsIgnoreCase("TIBCOSSL")) {
                contextEnv.put(Context.URL_PKG_PREFIXES, "com.tibco.tibjms.naming");
                contextEnv.put("com.tibco.tibjms.naming.security_protocol", "ssl");
                if (ssl_vendor != null) {
                    contextEnv.put("com.tibco.tibjms.naming.ssl_vendor", ssl_vendor);
                }
                if (ssl_trace != null) {
                    if (ssl_trace.equals("YES")) {
                        contextEnv.put("com.tibco.tibjms.naming.ssl_trace",
                                new Boolean(true));
                    }
                }
                if (ssl_debug_trace) {
                    contextEnv.put("com.tibco.tibjms.naming.ssl_debug_trace",
                            new Boolean(true));
                }
                // A list that was created but is empty adds no trusted-certificate entry.
                if ((ssl_trusted != null) && (ssl_trusted.size() != 0)) {
                    contextEnv.put("com.tibco.tibjms.naming.ssl_trusted_certs",
                            ssl_trusted);
                }
                if (ssl_identity != null) {
                    // An identity without a password ends the whole process with exit status -1
                    // instead of returning pmrcFailure.
                    if (ssl_password == null) {
                        System.err.println("Error: must specify " +
                                "-ssl_password if identity is " +
                                "set");
                        System.exit(-1);
                    }

                    contextEnv.put("com.tibco.tibjms.naming.ssl_identity",
                            ssl_identity);
                    contextEnv.put("com.tibco.tibjms.naming.ssl_password",
                            ssl_password);
                    if (ssl_private_key != null) {
                        contextEnv.put(
                                "com.tibco.tibjms.naming.ssl_private_key",
                                ssl_private_key);
                    }
                }

                // Only an explicit non-TRUE SSL_VERIFY_HOSTNAME writes an entry; otherwise the
                // provider default applies.
                if (!ssl_verify_hostname) {
                    contextEnv.put(
                            "com.tibco.tibjms.naming.ssl_enable_verify_hostname",
                            new Boolean(false));
                }

                // Host verification is turned off if SSL_VERIFY_HOST was not TRUE or no trusted
                // certificates were given. Verification stays on only when both conditions are
                // met.
                if ((!ssl_verify_host) || (ssl_trusted == null) || (ssl_trusted.size() == 0)) {
                    contextEnv.put(
                            "com.tibco.tibjms.naming.ssl_enable_verify_host",
                            new Boolean(false));
                }
            }
        }

        // Connect to the JNDI service and do lookups
        try {
            // ctx is static, so a second instance's Open replaces the context shared by all
            // instances.
            ctx = new InitialContext(contextEnv);
        } catch (Exception e) {
            msgStr = "Error => Open() Lookup Context Factory: " +
                e.getMessage();
            LogMessage(msgStr);
            return pmrcFailure;
        }

        // The special SSL path uses a generic ConnectionFactory and connects with the JNDI
        // security principal and credentials rather than quser/qpwd. It looks up no destination
        // and sets no client ID.
        if ((security_protocol != null) &&
                (security_protocol.equalsIgnoreCase("TIBCOSSL"))) {
            // Lookup Queue/Topic Connection Factory
            try {
                // Printed unconditionally, unlike the other informational output, which depends on
                // debug.
                System.out.println(" useQueue: " + useQueue);
                if (useQueue) {
                    CFactory = (ConnectionFactory) ctx.lookup(qcf);
                } else {
                    CFactory = (ConnectionFactory) ctx.lookup(tcf);
                }
            } catch (Exception e) {
                msgStr = "Error => Open() Lookup Queue/Topic Connection Factory: " +
                    e.getMessage();
                LogMessage(msgStr);
                return pmrcFailure;
            }

            // Create Queue/Topic Connection
            try {
                // The credentials may be null if they were not given; the factory receives them as
                // they are.
                connection = CFactory.createConnection(security_principal, security_credentials);
            } catch (Exception e) {
                msgStr = "Error => Open() Create Queue/Topic Connection1: " + e.getMessage();
                LogMessage(msgStr);
                return pmrcFailure;
            }
        } // Non-SSL connectivity
        else {
            // Lookup Queue/Topic Connection Factory
            try {
                // A factory of the wrong type makes the cast throw ClassCastException, which is
                // caught and reported as pmrcFailure like a failed lookup.
                if (useQueue) {
                    queueConnectionFactory = (QueueConnectionFactory) ctx.lookup(qcf);
                } else {
                    topicConnectionFactory = (TopicConnectionFactory) ctx.lookup(tcf);
                }
            } catch (Exception e) {
                msgStr = "Error => Open() Lookup Queue/Topic Connection Factory: " +
                    e.getMessage();
                LogMessage(msgStr);
                return pmrcFailure;
            }

            // Lookup Queue/Topic
            try {
                if (useQueue) {
                    queue = (Queue) ctx.lookup(qnm);
                } else {
                    topic = (Topic) ctx.lookup(tnm);
                }
            } catch (Exception e) {
                msgStr = "Error => Open() Lookup Queue/Topic: " +
                    e.getMessage();
                LogMessage(msgStr);
                return pmrcFailure;
            }

            // Create Queue/Topic Connection
            try {
                if (useQueue) {
                    // Without quser the no-argument factory method is used. With quser, qpwd may
                    // still be null, since CheckArgs allows it.
                    if (quser == null) {
                        queueConnection = queueConnectionFactory.createQueueConnection();
                    } else {
                        queueConnection = queueConnectionFactory.createQueueConnection(quser, qpwd);
                    }
                } else {
                    if (quser == null) {
                        topicConnection = topicConnectionFactory.createTopicConnection();
                    } else {
                        topicConnection = topicConnectionFactory.createTopicConnection(quser, qpwd);
                    }
                    // A client ID is applied only to topic connections on this path; cid is
                    // ignored for queues.
                    if (cid != null) {
                        topicConnection.setClientID(cid);
                    }

                }
            } catch (Exception e) {
                msgStr = "Error => Open() Create Queue/Topic Connection: " +
                    e.toString();
                LogMessage(msgStr);
                return pmrcFailure;
            }
        }
        // Open creates no session and does not start the connection. The session fields that
        // Commit uses must be set before Commit can commit anything.
        return pmrcOK;
    }

    /*
     Closes the initial Context
     */
    public int Close() {
        // Only the shared JNDI context is closed; connections and sessions are untouched. Because
        // ctx is static and is not reset to null, this affects every instance.
        LogInfoMessage("Close()");
        retCode = pmrcOK;

        try {
            if (ctx != null) {
                ctx.close();
            }
        } catch (Exception e) {
            msgStr = "Error => Close(): " +
                e.toString();
            LogMessage(msgStr);
            retCode = pmrcFailure;
        }

        return retCode;
    }

    /**
     * Commit a transaction
     * 
     */
    public int Commit() {

        LogInfoMessage("Commit()");
        retCode = pmrcOK;

        // While the commit flag is false, Commit returns 0 without touching any session.
        if (!commit)
            return retCode;

        try {
            // The session chosen follows the same protocol test as Open: the generic session for
            // the special SSL protocol, otherwise whichever queue and topic sessions exist. A null
            // session is skipped silently.
            if ((security_protocol != null) && (security_protocol.equalsIgnoreCase("TIBCOSSL"))) {

                if (session != null) {
                    session.commit();
                }

            } else {
                if (queueSession != null) {
                    queueSession.commit();
                }
                if (topicSession != null) {
                    topicSession.commit();
                }
            }
        } catch (Exception e) {
            msgStr = "Error => Commit(): " +
                e.toString();
            LogMessage(msgStr);
            retCode = pmrcFailure;
        }

        // Waits only on a failed commit with FollowTheMaster YES, reconnect true and attempts >=
        // 0. Starting from 5, the wait can happen six times (5 down to 0); each time reconnect is
        // cleared, and after that the count is -1.
        if ((retCode == pmrcFailure) && ((FollowTheMaster != null) && (FollowTheMaster.equals("YES")) && reconnect) && (reconnect_attempts >= 0)) {
            System.out.println("JMS Server not reachable while committing");
            System.out.println("Reconnect Attempt : " + reconnect_attempts);
            System.out.println("Trying to reconnect to JMS Server");
            reconnect = false;
            reconnect_attempts--;
            try {
                // Sleeps 120000 ms (two minutes). The commit is not retried, and pmrcFailure is
                // still returned to the caller.
                Thread.sleep(120000);
            } catch (Exception e) {
                System.out.println(" Exception raised while trying to reconnect to JMS Server" + e.getMessage());
            }
        }
        return retCode;
    }

    /**
      Allocate the buffer of "blkSize * transx" size. This is only allocated
     once.
     */
    public void AllocBuffer() {
        LogInfoMessage("AllocBuffer()");
        try {
            // Before allocation, buffer is null, so capacity() throws NullPointerException and the
            // catch block allocates. Later calls only log the capacity, even if blkSize or transx
            // has changed since.
            buffer.capacity();
            msgStr = "AllocBuffere() INFO => Buffer capacity " +
                buffer.capacity();
            LogMessage(msgStr);
        } catch (Exception e) {
            // CheckArgs keeps this product within int range. With the defaults, 1048576 * 1 gives
            // a 1 MiB buffer.
            int len = (blkSize * transx);
            LogMessage("INFO => AllocBuffer() Allocating buffer :" + len);
            buffer = ByteBuffer.allocate(len);
        }
    }

    /**
     * Determine if the message read was redelivered.
     */
    public int JMSRedelivered() {
        // Returns the static redelivered value, which is shared by all instances and starts at 0.
        LogInfoMessage("JMSRedelivered() " + redelivered);
        return redelivered;
    }

    /**
    Set timeout in seconds
    */
    protected void setTimeOutSeconds(int nsec) {
        // Both timeout fields are static, so setting a timeout on one instance turns on the
        // feature for every instance.
        jtimeOutSeconds = nsec;
        jtimeOutFeatureOn = 1;
        LogInfoMessage("setTimeOutSeconds() " + nsec);
    }

    /**
     * The three names are always written to standard error first. The expected name takes priority
     * over the connected one, and a null host or certificate name counts as a mismatch and throws
     * JMSSecurityException.
     */
    public void verifyHostName(String connected, String expected, String certCN, X509Certificate cert) throws JMSSecurityException {
        System.err.println("HostNameVerifier:     connected = [" + connected +
                "]\n    expected  = [" + expected + "]" +
                "\n    certCN    = [" + certCN + "]");
        String host = (expected != null) ? expected : connected;
        if (host == null || certCN == null || !hostMatchesName(host, certCN)) {
            throw new JMSSecurityException("Host name [" + host
                    + "] does not match certificate name [" + certCN + "]");
        }
    }

    /**
     * An exact match ignores case. A certificate name starting with "*." matches a host whose part
     * from its first dot onward equals the rest of the name.
     */
    private static boolean hostMatchesName(String host, String name) {
        if (host.equalsIgnoreCase(name)) {
            return true;
        }
        if (name.startsWith("*.")) {
            int dot = host.indexOf('.');
            // Because the host is cut at its first dot, "*.x.y" matches "h.x.y" but not "g.h.x.y"
            // or ".x.y" (dot must be past index 0) or "x.y" itself.
            return dot > 0 && host.substring(dot).equalsIgnoreCase(name.substring(1));
        }
        return false;
    }

} //JMSObject

/*
 * Sends one form-encoded HTTP POST on a background thread and keeps the outcome in static fields
 * for other code to poll. send stores the action code, resets the done and success flags, and
 * starts a thread on the single shared instance. run builds the request body from menu and profile
 * state, posts it, and collects the reply text. Callers poll isDone and then read getResponse,
 * isSuccess and getAction. running stays set until clearRunning is called.
 */
package boot;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

public final class ServerRequest
implements Runnable
{
    /**
     * Built once in the static block from the ServerURL and PartnerID application properties, so
     * it is fixed for the life of the class.
     */
    private static final String url;
    private static boolean ok       = true;
    private static int action       = 0;
    /**
     * Written by the worker thread and read by polling code through isDone, hence volatile.
     */
    private static volatile boolean done = false;
    private static String response  = "";
    private static ServerRequest instance = null;
    /**
     * Set by send and cleared only by clearRunning, so it records that a request was started, not
     * that one is still in flight.
     */
    private static boolean running  = false;
    
    static {
        // A missing PartnerID falls back to a fixed code, which is placed between the base URL and
        // the fixed path suffix.
        String tmp = CarM.instance.getAppProperty("PartnerID");
        if(tmp == null) {
            tmp = "p000";
        }
        // ServerURL comes from the application descriptor, with a fixed default when it is absent.
        String base = CarM.instance.getAppProperty("ServerURL");
        if(base == null) {
            base = "https://game.example/";
        }
        url = new StringBuffer().append(base)
        .append( tmp ).append("-rush/japi.aspx").toString();
    }

    public static boolean isRunning() {
        return running;
    }

    public static void clearRunning() {
        running = false;
    }
    
    public ServerRequest() {
        // Each construction replaces the shared instance; send constructs one only when none
        // exists yet.
        instance = this;
    }
    
    public final void run() {

        Thread.currentThread().setPriority( Thread.MIN_PRIORITY );

        try {

            // Copied into a local so that a later send changing the field cannot alter the body
            // built here.
            int act = action;
            HttpConnection con  = null;
            InputStream is      = null;
            OutputStream os     = null;

            try {

                int response_code;
                String req;

                // Cleared first because the reader loop below appends to it.
                response = "";

                con = (HttpConnection) Connector.open( url );

                req = new StringBuffer()
                .append( "gid=Rush&" )
                .append( "g_act=" )
                .append( act )
                .append( "&" )
                .toString();

                req = new StringBuffer()
                .append( req )
                .append( "user_name=" )
                .append( GameMenu.loginName )
                .append( "&" )
                .toString();

                req = new StringBuffer()
                .append( req )
                .append( "phone=" )
                .append( GameMenu.phoneNumber )
                .append( "&" )
                .toString();

                // cases fall through on purpose
                switch( act ) {
                    
                    // add score
                    case 4:
                        // Action 4 adds score, a hash and a timestamp, then falls into case 5 for
                        // the table and case 0 for the password. For example, action 5 adds table
                        // and pass, actions 0 to 3 add only pass, and any other action adds
                        // neither.
                        req = new StringBuffer().append( req ).append( "score=" ).append( Profile.totalScore ).append( "&" ).toString();
                        // The hash input is the key and the score joined by a colon, so key "k"
                        // with score 120 hashes "k:120".
                        req = new StringBuffer().append( req ).append( "md5_score=" ).append( Md5Hasher.hash( GameMenu.key + ":" + Profile.totalScore ) ).append( "&" ).toString();
                        req = new StringBuffer().append( req ).append( "date_time=" ).append( System.currentTimeMillis() ).append( "&" ).toString();
                    // score table
                    case 5:
                        // The table id is the one at the menu's currently selected index.
                        req = new StringBuffer().append( req ).append( "table=" ).append( GameMenu.scoreIds[ GameMenu.selectedIndex ] ).append( "&" ).toString();
                    // pass
                    case 0:
                    case 1:
                    case 2:
                    case 3:
                        req = new StringBuffer().append( req ).append( "pass=" ).append( GameMenu.password ).append( "&" ).toString();
                        break;
                        
                    default:
                        break;
                }

                // lang is the last field, so unlike every earlier field it has no trailing
                // ampersand.
                req = new StringBuffer().append( req ).append( "lang=" ).append( BitmapText.language ).toString();

                con.setRequestProperty( "Content-Type", "application/x-www-form-urlencoded" );
                con.setRequestMethod( "POST" );

                os = con.openOutputStream();
                os.write( req.getBytes() );
                os.flush();

                // A non-200 status stores the error text and clears ok, but the body is still read
                // and appended after that error text.
                if( ( response_code = con.getResponseCode() ) != 200 ) {
                    response = BitmapText.decodeText( BitmapText.getText( 61 ) );
                    ok = false;
                }

                is = con.openInputStream();

                // Decodes the reply as UTF-8, one character at a time.
                InputStreamReader reader = new InputStreamReader(is, "UTF-8");
                int new_char;

                // Reads until end of stream, appending each character through a new StringBuffer.
                while ( ( new_char = reader.read() ) != -1 ) {
                    response = new StringBuffer().append( response ).append( (char) new_char ).toString();
                }

            } catch( Exception e ) {
                // A failure while connecting, writing or reading replaces any partial reply with
                // the error text.
                response = BitmapText.decodeText( BitmapText.getText( 61 ) );
                ok = false;
                e.printStackTrace();
            } finally {
                // Streams are closed before the connection; an exception from a close goes to the
                // outer catch.
                if ( is != null ) {
                    is.close();
                }
                if ( os != null ) {
                    os.close();
                }
                if ( con != null ) {
                    con.close();
                }
            }
        } catch( Exception e ) {
            // Reached when closing throws; it sets the same error text as the inner catch.
            ok = false;
            response = BitmapText.decodeText( BitmapText.getText( 61 ) );
            e.printStackTrace();
        }

        // Set after either catch as well, so isDone also turns true for failed requests.
        done = true;
    }
    
    public final static void send( int action ) {
        if( instance == null ) {
            new ServerRequest();
        }
        
        // Reset before starting, so a new request does not inherit an earlier failure.
        ok = true;
        ServerRequest.action = action;
        
        // Cleared before the thread starts, so isDone reports false until this request finishes.
        done = false;
        running = true;
        // A new thread runs on the same instance for each call, and overlapping sends share every
        // static field.
        new Thread( instance ).start();
    }

    public synchronized static boolean isDone() {
        return done;
    }

    public synchronized final static String getResponse() {
        // While a request is in progress, callers get text 18 instead of a partial reply.
        return done ? response : BitmapText.decodeText( BitmapText.getText( 18 ) );
    }

    public synchronized final static int getAction() {
        return action;
    }

    public synchronized final static boolean isSuccess() {
        return ok;
    }
    
}

/*
 * Stand-in for the game's score server, which can't be had. It serves the form that
 * boot.ServerRequest posts, over HTTP on 127.0.0.1, and answers in the name='value' form that
 * GameMenu reads. Players, keys and scores are kept in memory.
 * Run: java -cp target/classes scoreserver.ScoreServer [port]   (port 8765 by default)
 */
package scoreserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ScoreServer implements HttpHandler
{
    private static final String[] TABLES = { "Easy", "Normal", "Hard" };

    private final Map<String, String> passwords = new HashMap<String, String>();
    private final Map<String, String> keys = new HashMap<String, String>();
    private final List<List<String[]>> scores = new ArrayList<List<String[]>>();
    private final SecureRandom random = new SecureRandom();
    private HttpServer server;

    public ScoreServer()
    {
        for (int i = 0; i < TABLES.length; i++)
        {
            scores.add(new ArrayList<String[]>());
        }
    }

    public static void main(String[] args) throws IOException
    {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8765;
        new ScoreServer().start(port);
        System.out.println("Score server on http://127.0.0.1:" + port + "/");
    }

    /**
     * Listens on 127.0.0.1; port 0 takes a free port. Returns the port.
     */
    public int start(int port) throws IOException
    {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this);
        server.start();
        return server.getAddress().getPort();
    }

    public void stop()
    {
        server.stop(0);
    }

    public void handle(HttpExchange exchange) throws IOException
    {
        InputStream in = exchange.getRequestBody();
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        for (int n; (n = in.read(buffer)) > 0; )
        {
            body.write(buffer, 0, n);
        }
        Map<String, String> form = new HashMap<String, String>();
        for (String pair : body.toString("UTF-8").split("&"))
        {
            int eq = pair.indexOf('=');
            if (eq > 0)
            {
                form.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        byte[] reply = answer(form).getBytes("UTF-8");
        exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=UTF-8");
        exchange.sendResponseHeaders(200, reply.length);
        OutputStream out = exchange.getResponseBody();
        out.write(reply);
        out.close();
    }

    synchronized String answer(Map<String, String> form)
    {
        String action = value(form, "g_act");
        String user = value(form, "user_name");
        if (action.equals("0"))
        {
            if (user.length() == 0 || passwords.containsKey(user))
            {
                return error("1", "This name is taken or empty.");
            }
            String password = token(4);
            passwords.put(user, password);
            // shown here too, where a real server would send it by SMS
            System.out.println("Registered " + user + " with password " + password);
            return error("0", "Registered. Your password: " + password);
        }
        if (!value(form, "pass").equals(passwords.get(user)))
        {
            return error("1", "Wrong name or password.");
        }
        if (action.equals("1"))
        {
            return error("0", "Logged in.");
        }
        if (action.equals("2"))
        {
            String key = token(6);
            keys.put(user, key);
            return error("0", "") + " key='" + key + "'";
        }
        if (action.equals("3"))
        {
            StringBuffer reply = new StringBuffer(error("0", ""));
            for (int i = 0; i < TABLES.length; i++)
            {
                reply.append(" score_table").append(i).append(" id='").append(i).append("' name='").append(TABLES[i]).append("'");
            }
            return reply.toString();
        }
        List<String[]> table = table(value(form, "table"));
        if (table == null)
        {
            return error("1", "No such table.");
        }
        if (action.equals("4"))
        {
            String score = value(form, "score");
            String key = keys.remove(user);
            if (key == null || !md5(key + ":" + score).equals(value(form, "md5_score")))
            {
                return error("1", "The score could not be checked.");
            }
            int at = 0;
            while (at < table.size() && Long.parseLong(table.get(at)[1]) >= Long.parseLong(score))
            {
                at++;
            }
            table.add(at, new String[] { user, score });
            return error("0", "Score added: position " + (at + 1) + ".");
        }
        if (action.equals("5"))
        {
            StringBuffer reply = new StringBuffer(error("0", ""));
            for (int i = 0; i < table.size(); i++)
            {
                reply.append(" item").append(i).append(" position='").append(i + 1).append("' user_name='")
                    .append(table.get(i)[0]).append("' score='").append(table.get(i)[1]).append("'");
            }
            return reply.toString();
        }
        return error("1", "Unknown request.");
    }

    private List<String[]> table(String id)
    {
        for (int i = 0; i < TABLES.length; i++)
        {
            if (id.equals(String.valueOf(i)))
            {
                return scores.get(i);
            }
        }
        return null;
    }

    private static String value(Map<String, String> form, String name)
    {
        String value = form.get(name);
        return value == null ? "" : value;
    }

    private static String error(String code, String text)
    {
        return "error='" + code + "' error_text='" + text + "'";
    }

    private String token(int length)
    {
        StringBuffer token = new StringBuffer();
        for (int i = 0; i < length; i++)
        {
            token.append((char) ('a' + random.nextInt(26)));
        }
        return token.toString();
    }

    static String md5(String text)
    {
        try
        {
            StringBuffer hex = new StringBuffer();
            for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8")))
            {
                hex.append(Integer.toHexString((b & 0xff) | 0x100).substring(1));
            }
            return hex.toString();
        }
        catch (Exception e)
        {
            throw new IllegalStateException(e);
        }
    }
}

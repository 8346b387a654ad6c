// Stand-in for the auth server's API, https://mobileauth.fundhouse.example/MobileAppMgmtWebApi/api/Users/
// (Init, Authenticate, AcceptTermNCondition, Logout), answering from stubs/users.json.
package stubs;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class AuthApi
{
    static JSONObject data;
    /** Tokens issued and not logged out, with the user each belongs to. */
    static final Map<String, JSONObject> tokens = new ConcurrentHashMap<>();

    static void load() throws Exception
    {
        data = StandInServer.readJson("users.json");
    }

    static boolean knownToken(String token)
    {
        return token != null && tokens.containsKey(token);
    }

    static synchronized StandInServer.Reply handle(String call, String body) throws Exception
    {
        JSONObject in = new JSONObject(body.isEmpty() ? "{}" : body);
        JSONObject out = new JSONObject();
        switch (call)
        {
            case "Init":
                String version = in.optString("ClientVersion");
                boolean outdated = compare(version, setting("CurrentVersion")) < 0;
                boolean unsupported = compare(version, setting("LowestSupportedVersion")) < 0;
                out.put("StatusCode", outdated ? 1 : 0);
                out.put("StatusMessage", unsupported ? data.getString("ForceUpdateMessage") : outdated ? data.getString("UpdateMessage") : "");
                out.put("ForceToUpdate", unsupported ? "Y" : "N");
                out.put("ContactUsURL", data.getString("ContactUsURL"));
                return StandInServer.json(out);
            case "Authenticate":
                JSONObject user = user(in.optString("UserID"));
                if (user == null || !user.getString("Password").equals(in.optString("Password")))
                    return StandInServer.fault(401, "Invalid user ID or password.");
                String token = UUID.randomUUID().toString();
                tokens.put(token, user);
                String now = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss").format(new Date());
                out.put("Token", token);
                out.put("name", user.getString("name"));
                out.put("LastLoginTime", user.optString("LastLoginTime", now));
                user.put("LastLoginTime", now);
                out.put("IdleTimeoutInMin", data.getInt("IdleTimeoutInMin"));
                out.put("TokenExpiredInMin", data.getInt("TokenExpiredInMin"));
                if (user.getString("UserID").equals("demouser"))
                {
                    out.put("DemoUBissWebUrl", setting("DemoUBissWebUrl"));
                    out.put("DemoClientConnectWebAPIUrl", setting("DemoClientConnectWebAPIUrl"));
                }
                out.put("HasLatestTNC", !data.getString("TermNConditionVersion").equals(user.getString("AcceptedTNCVersion")));
                for (String key : new String[]{"TermNConditionVersion", "TNCHeader", "TNCFooter", "TNCDescription"})
                    out.put(key, data.getString(key));
                return StandInServer.json(out);
            case "AcceptTermNCondition":
                JSONObject owner = tokens.get(in.optString("EncryptedToken"));
                if (owner == null)
                    return StandInServer.fault(401, "Your session has expired. Please log in again.");
                owner.put("AcceptedTNCVersion", in.optString("TermCondDisclaimerVersion"));
                out.put("StatusCode", 0);
                out.put("StatusMessage", "Accepted");
                return StandInServer.json(out);
            case "Logout":
                tokens.remove(in.optString("EncryptedToken"));
                out.put("StatusCode", 0);
                return StandInServer.json(out);
            default:
                return StandInServer.fault(404, "Unknown call " + call);
        }
    }

    /** A value from users.json; a test may override it JVM-wide with the system property "standin.<key>". */
    static String setting(String key) throws Exception
    {
        return System.getProperty("standin." + key, data.getString(key));
    }

    private static JSONObject user(String id) throws Exception
    {
        JSONArray users = data.getJSONArray("Users");
        for (int i = 0; i < users.length(); i++)
            if (users.getJSONObject(i).getString("UserID").equals(id))
                return users.getJSONObject(i);
        return null;
    }

    /** Compares dotted version numbers part by part. */
    static int compare(String a, String b)
    {
        String[] x = a.split("\\."), y = b.split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++)
        {
            int d = Integer.compare(part(x, i), part(y, i));
            if (d != 0)
                return d;
        }
        return 0;
    }

    private static int part(String[] parts, int i)
    {
        try
        {
            return i < parts.length ? Integer.parseInt(parts[i].trim()) : 0;
        }
        catch (NumberFormatException e)
        {
            return 0;
        }
    }
}

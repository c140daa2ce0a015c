package ixrirel;

import static org.junit.Assert.*;

import java.io.*;
import java.net.HttpURLConnection;
import java.net.URL;

import org.junit.BeforeClass;
import org.junit.Test;

// Runs each job of OAuthHelper against the Twitter stand-in in stubs/, started on a free port.
public class OAuthHelperTest {

    static String base;

    @BeforeClass
    public static void startStandIn() throws IOException
    {
        Process standIn = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/TwitterStandIn.java", "0",
                "key", "secret").start();
        // Nothing else stops the server process, so it is destroyed when the test JVM exits.
        Runtime.getRuntime().addShutdownHook(new Thread(standIn::destroy));
        base = new BufferedReader(new InputStreamReader(standIn.getInputStream())).readLine();
        // Each setting splits at "=" into a property suffix and a path: "restBaseURL=1.1/" sets
        // twitter4j.restBaseURL to base + "1.1/".
        for (String setting : new String[] { "oauth.requestTokenURL=oauth/request_token", "oauth.authorizationURL=oauth/authorize",
                "oauth.authenticationURL=oauth/authenticate", "oauth.accessTokenURL=oauth/access_token", "restBaseURL=1.1/" })
            System.setProperty("twitter4j." + setting.split("=")[0], base + setting.split("=")[1]);
    }

    static OAuthHelper helper(String consumerSecret)
    {
        OAuthHelper helper = new OAuthHelper();
        helper.setConsumerKey("key");
        helper.setConsumerSecret(consumerSecret);
        helper.setCallBackURL("http://localhost/");
        return helper;
    }

    // The person signs in at the link from GetAuthorizeURL; gives the verifier from the redirect.
    static String signIn(OAuthHelper helper, String user) throws IOException
    {
        HttpURLConnection c = (HttpURLConnection) new URL(helper.GetAuthorizeURL() + "&screen_name=" + user).openConnection();
        // Redirects are turned off so the Location header stays readable, instead of the
        // connection following it to localhost on port 80.
        c.setInstanceFollowRedirects(false);
        return c.getHeaderField("Location").replaceAll(".*oauth_verifier=", "");
    }

    static OAuthHelper signedIn(String user) throws IOException
    {
        OAuthHelper helper = helper("secret");
        // The request token must be issued first, because signIn builds its link from it and the
        // exchange needs it as the OAuth token.
        helper.setOAuthToken(helper.GetRequestToken());
        helper.setOAuthVerifier(signIn(helper, user));
        helper.GetOAuthAccessToken();
        // After the exchange the helper's OAuth token pair is the access pair; setting it as
        // access token and verifier is what signs later API headers.
        helper.setAccessToken(helper.getOAuthToken());
        helper.setAccessVerifier(helper.getOAuthTokenSecret());
        return helper;
    }

    // Sends a GET, or with a form body a POST, with the given Authorization header; gives the status.
    static int send(String url, String header, String body) throws IOException
    {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        c.setRequestProperty("Authorization", header);
        // A connection that writes output sends a POST; with a null body it stays a GET.
        c.setDoOutput(body != null);
        if (body != null)
            c.getOutputStream().write(body.getBytes());
        // getResponseCode returns 401 or 404 rather than throwing, so the tests can compare status
        // codes directly.
        return c.getResponseCode();
    }

    @Test
    public void requestToken()
    {
        OAuthHelper helper = helper("secret");
        String token = helper.GetRequestToken();
        assertEquals(token, helper.getRequestToken());
        assertEquals("true", helper.getCallBackConfirmed());
        assertNotEquals(token, helper.GetRequestToken());
        assertEquals("", helper("wrong").GetRequestToken());
    }

    @Test
    public void signInLinksNeedARequestToken()
    {
        OAuthHelper helper = helper("secret");
        // Before any request token exists, there is no link to give.
        assertEquals("", helper.GetAuthorizeURL());
        String token = helper.GetRequestToken();
        assertEquals(base + "oauth/authorize?oauth_token=" + token, helper.GetAuthorizeURL());
        assertEquals(base + "oauth/authenticate?oauth_token=" + token, helper.GetAuthenticateURL());
    }

    @Test
    public void accessTokenOnTheSameOrANewHelper() throws IOException
    {
        assertEquals("ann", signedIn("ann").getUserScreenName());

        OAuthHelper signing = helper("secret");
        String token = signing.GetRequestToken();
        String verifier = signIn(signing, "ann");
        OAuthHelper callback = helper("secret");
        callback.setOAuthToken(token);
        callback.setOAuthVerifier("wrong");
        assertEquals("", callback.GetOAuthAccessToken());
        callback.setOAuthVerifier(verifier);
        assertNotEquals("", callback.GetOAuthAccessToken());
        assertEquals(token, callback.getAuthorizationToken());
    }

    @Test
    public void userDataIsJson() throws IOException
    {
        // The extra fields set name to Bob "B" and lang to en for this user; the expected JSON
        // shows the quotes escaped and time_zone as the text "null", because none was given.
        OAuthHelper helper = signedIn("bob&name=Bob+%22B%22&lang=en");
        assertEquals("{\"verified\":false,\"screen_name\":\"bob\",\"id_str\":\"" + helper.getUserId()
                + "\",\"name\":\"Bob \\\"B\\\"\",\"lang\":\"en\",\"time_zone\":\"null\"}", helper.GetUserData());
    }

    @Test
    public void apiHeaderSignsAQueryAndAFormBody() throws IOException
    {
        OAuthHelper helper = signedIn("cy");
        String url = base + "1.1/users/show.json?screen_name=cy";
        assertEquals(200, send(url, helper.GetOauthApiHeader("GET", url, null), null));

        // A form body: the access token exchange, signed with the request token pair.
        helper.GetRequestToken();
        String body = "oauth_verifier=" + signIn(helper, "cy");
        helper.setAccessToken(helper.getRequestToken());
        helper.setAccessVerifier(helper.getRequestTokenSecret());
        url = base + "oauth/access_token";
        assertEquals(200, send(url, helper.GetOauthApiHeader("POST", url, body), body));
    }

    @Test
    public void nonceTimestampAndSignature()
    {
        OAuthHelper helper = new OAuthHelper();
        // A fixed text and key must give exactly this Base64 string, so any change to the MAC or
        // its encoding fails here.
        assertEquals("7/zfauXrL6LSdBbV8YTfnCWafHk=", helper.SignBaseString("what do ya want for nothing?", "Jefe"));
        assertNotEquals(helper.GetNonce(), helper.GetNonce());
        // The timestamp is in seconds and may differ from now by at most 5.
        assertEquals(System.currentTimeMillis() / 1000, Long.parseLong(helper.GetTimestamp()), 5);
    }

    @Test
    public void eachHeaderIsAcceptedAtItsStep() throws IOException
    {
        OAuthHelper helper = helper("secret");
        String url = base + "oauth/request_token";
        String time = helper.GetTimestamp();
        assertEquals(200, send(url, helper.RequestTokenHeader("POST", url, helper.GetNonce(), time), ""));
        assertEquals(401, send(url, helper("wrong").RequestTokenHeader("POST", url, helper.GetNonce(), time), ""));

        String token = helper.GetRequestToken();
        helper.setOAuthVerifier(signIn(helper, "dee"));
        url = base + "oauth/access_token";
        assertEquals(200, send(url, helper.AccessTokenHeader("POST", url, token, helper.GetNonce(), time), ""));

        helper = signedIn("dee");
        url = base + "1.1/users/show.json?screen_name=dee";
        assertEquals(200, send(url, helper.AuthorizationHeader("GET", url, helper.GetNonce(), time), null));
        assertEquals(200, send(url, helper.ApiHeader("GET", url, helper.GetNonce(), time), null));
    }

    @Test
    public void getAccessTokenTakesTheKeptSecret() throws IOException
    {
        OAuthHelper signing = helper("secret");
        String token = signing.GetRequestToken();
        String verifier = signIn(signing, "eve");
        // Emptying the shared static map leaves the new helper nothing kept from signing, so it
        // must use the token and secret passed to GetAccessToken.
        OAuthHelper.tokens.clear();

        OAuthHelper helper = helper("secret");
        helper.setOAuthVerifier(verifier);
        assertNotEquals("", helper.GetAccessToken(token, signing.getRequestTokenSecret()));
        assertEquals("eve", helper.getUserScreenName());
    }
}

/*
 * Runs the three-legged OAuth 1.0a flow against the Twitter API through twitter4j, and also builds
 * OAuth Authorization headers by hand. GetRequestToken fetches a request token. It keeps that
 * token for GetAuthenticateURL and GetAuthorizeURL and stores its secret in the static tokens
 * table. GetAccessToken or GetOAuthAccessToken later looks that secret up by oauthToken, trades
 * the pair plus oauthVerifier for an access token, and loads the user for GetUserData. Each header
 * method picks a token and secret and hands them to oauthHeader, which builds the signature base
 * string and signs it through SignBaseString. The consumer key and secret start empty and must be
 * set before any network or signing call.
 */
package ixrirel;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.Properties;
import java.util.UUID;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import twitter4j.Twitter;
import twitter4j.TwitterException;
import twitter4j.TwitterFactory;
import twitter4j.User;
import twitter4j.auth.AccessToken;
import twitter4j.auth.OAuthAuthorization;
import twitter4j.auth.RequestToken;
import twitter4j.conf.Configuration;
import twitter4j.conf.ConfigurationBuilder;
import twitter4j.internal.http.HttpParameter;
import twitter4j.internal.http.HttpRequest;
import twitter4j.internal.http.RequestMethod;

public class OAuthHelper {

    private String requestToken;
    private String requestTokenSecret;
    /**
     * Before the exchange in GetOAuthAccessToken, oauthToken holds the request token, set by
     * GetAccessToken or setOAuthToken; AuthorizationHeader signs with whatever pair these two
     * fields hold at call time.
     */
    private String oauthToken;
    private String oauthTokenSecret;
    private String callBackConfirmed;
    private String callBackURL;
    private String oauthVersion;
    private String user_id;
    private String user_screen_name;
    private String oauthVerifier;
    /**
     * Keeps the request token that GetOAuthAccessToken exchanged, since oauthToken is overwritten
     * with the access token; getAuthorizationToken returns it.
     */
    private String userAuthToken;
    private String authorize_url;
    private String authenticate_url;
    private String request_token_url;
    private String access_token_url;
    /**
     * The four endpoint URLs are built from this only in the constructor, so a later change here
     * would not reach them.
     */
    private String api_base_url = "https://api.twitter.com/oauth/";
    private String consumer_key;
    private String consumer_secret;
    /**
     * accessToken and accessVerifier are the pair used by GetOauthApiHeader and ApiHeader, with
     * accessVerifier passed as the token secret.
     */
    private String accessToken;
    private String accessVerifier;
    private User user;
    private Twitter twitter;
    // Request token secrets keyed by request token, shared by all instances
    static Properties tokens = new Properties();
    /**
     * Null until GetRequestToken succeeds, which is what GetAuthenticateURL and GetAuthorizeURL
     * check before using it.
     */
    RequestToken token;
    
    public OAuthHelper()
    {
        access_token_url = api_base_url + "access_token";
        request_token_url = api_base_url + "request_token";
        authenticate_url = api_base_url + "authenticate";
        authorize_url = api_base_url + "authorize";
        oauthVersion = "1.0";
        consumer_key = "";
        consumer_secret = "";
        user_id = "";
        user_screen_name = "";
        twitter = new TwitterFactory().getInstance();
    }
    
    public String getConsumerKey()
    {
        return consumer_key;
    }
    
    public void setConsumerKey(String consumer_key)
    {
        this.consumer_key = consumer_key;
    }
    
    public String getConsumerSecret()
    {
        return consumer_secret;
    }
    
    public void setConsumerSecret(String consumer_secret)
    {
        this.consumer_secret = consumer_secret;
    }

    public String getCallBackConfirmed()
    {
        return callBackConfirmed;
    }
    
    public String getUserId()
    {
        return user_id;
    }
    
    public String getUserScreenName()
    {
        return user_screen_name;
    }
    
    public String getAccessTokenURL()
    {
        return access_token_url;
    }
    
    public void setAccessTokenURL(String access_token_url)
    {
        this.access_token_url = access_token_url;
    }

    public String getRequestTokenURL()
    {
        return request_token_url;
    }
    
    public void setRequestTokenURL(String request_token_url)
    {
        this.request_token_url = request_token_url;
    }
    
    public String getAuthorizeURL()
    {
        return authorize_url;
    }
    
    public void setAuthorizeURL(String authorize_url)
    {
        this.authorize_url = authorize_url;
    }
    
    public String getAuthenticateURL()
    {
        return authenticate_url;
    }
    
    public void setAuthenticateURL(String authenticate_url)
    {
        this.authenticate_url = authenticate_url;
    }
    
    public String getOAuthVersion() {
        return oauthVersion;
    }

    public void setOAuthVersion(String oauthVersion) {
        this.oauthVersion = oauthVersion;
    }
  
    public String getOAuthVerifier() {
        return oauthVerifier;
    }

    public void setOAuthVerifier(String oauthVerifier) {
        this.oauthVerifier = oauthVerifier;
    }

    public String getOAuthToken() {
        return oauthToken;
    }

    public void setOAuthToken(String oauthToken) {
        this.oauthToken = oauthToken;
    }

    public String getOAuthTokenSecret() {
        return oauthTokenSecret;
    }

    public void setOAuthTokenSecret(String oauthTokenSecret) {
        this.oauthTokenSecret = oauthTokenSecret;
    }    
   
    public String getCallBackURL() {
        return callBackURL;
    }

    public void setCallBackURL(String callBackURL) {
        this.callBackURL = callBackURL;
    }
         
    
    public String getRequestToken()
    {
        return requestToken;
    }
    
    public String getRequestTokenSecret()
    {
        return requestTokenSecret;
    }
    
    public String getAuthorizationToken()
    {
        return userAuthToken;
    }
    
    public String getAccessToken()
    {
        return accessToken;
    }
    
    public void setAccessToken(String accessToken)
    {
        this.accessToken = accessToken;
    }
    
    public String getAccessVerifier()
    {
        return accessVerifier;
    }
    
    public void setAccessVerifier(String accessVerifier)
    {
        this.accessVerifier = accessVerifier;
    }
    
    public String GetOAuthAccessToken()
    {
        // A fresh instance is made on every call, and the current consumer key and secret are set
        // on it.
        twitter = new TwitterFactory().getInstance();
        twitter.setOAuthConsumer(consumer_key, consumer_secret);

        try
        {
            oauthTokenSecret = (String)tokens.get(oauthToken);
            RequestToken token = new RequestToken(oauthToken, oauthTokenSecret);
            AccessToken oAuthAccessToken = twitter.getOAuthAccessToken(token, oauthVerifier);
            // From here on oauthToken and oauthTokenSecret hold the access token pair.
            userAuthToken = oauthToken;
            oauthToken = oAuthAccessToken.getToken();
            oauthTokenSecret = oAuthAccessToken.getTokenSecret();
            user_id = Long.toString(oAuthAccessToken.getUserId());
            user_screen_name = oAuthAccessToken.getScreenName();
            user = twitter.showUser(user_screen_name);
            GetUserData();
        }
        catch (TwitterException e)
        {
            // Callers can tell failure only by the empty string, and fields assigned before the
            // failing call keep their new values.
            System.out.println("GetOAuthAccessToken failed: " + e.getMessage());
            return "";
        }

        return oauthToken;
    }
   
    /**
     * Needs user to be set by a successful GetOAuthAccessToken. For a verified user with screen
     * name a"b it starts {"verified":true,"screen_name":"a\"b". A null name, lang or time zone
     * becomes the text null, which ends up inside quotes.
     */
    public String GetUserData()
    {
        String json = "{\"verified\":" + user.isVerified();
        json += ",\"screen_name\":\"" + escapeJson(user.getScreenName()) + "\"";
        json += ",\"id_str\":\"" + Long.toString(user.getId()) + "\"";
        json += ",\"name\":\"" + escapeJson(user.getName()) + "\"";
        json += ",\"lang\":\"" + escapeJson(user.getLang()) + "\"";
        json += ",\"time_zone\":\"" + escapeJson(user.getTimeZone()) + "\"}";
        return json;
    }

    private static String escapeJson(String value)
    {
        if (value == null)
            return "null";
        StringBuilder sb = new StringBuilder();
        for (char c : value.toCharArray())
        {
            if (c == '"' || c == '\\')
                sb.append('\\').append(c);
            else if (c < 0x20)
                sb.append(String.format("\\u%04x", (int) c));
            else
                sb.append(c);
        }
        return sb.toString();
    }
    
    /**
     * Signs with twitter4j's OAuthAuthorization instead of oauthHeader. postData is form-encoded,
     * for example "status=hi", and is decoded into parameters so that it enters the signature. Any
     * method other than POST, compared without case, is signed as GET.
     */
    public String GetOauthApiHeader(String httpMethod, String url, String postData)
    {
        RequestMethod method = RequestMethod.GET;
        if(httpMethod.equalsIgnoreCase("POST"))
            method = RequestMethod.POST;
        
        ConfigurationBuilder cb = new ConfigurationBuilder();
        cb.setOAuthConsumerKey(consumer_key);
        cb.setOAuthConsumerSecret(consumer_secret);
        cb.setOAuthAccessToken(accessToken);
        cb.setOAuthAccessTokenSecret(accessVerifier);
        Configuration conf = cb.build();
        OAuthAuthorization auth = new OAuthAuthorization(conf);
        HttpRequest request = new HttpRequest(method, url, parseParameters(postData).toArray(new HttpParameter[0]), auth, null);
        
        return auth.getAuthorizationHeader(request);
    }

    /**
     * Splits on & and then on the first = only, URL-decoding both sides. So "a=1&b&c=x%3Dy" gives
     * (a,"1"), (b,""), (c,"x=y"), and a null or empty string gives an empty list.
     */
    private static List<HttpParameter> parseParameters(String encoded)
    {
        List<HttpParameter> parameters = new ArrayList<HttpParameter>();
        for (String pair : encoded == null || encoded.isEmpty() ? new String[0] : encoded.split("&"))
        {
            String[] nameValue = pair.split("=", 2);
            parameters.add(new HttpParameter(URLDecoder.decode(nameValue[0], StandardCharsets.UTF_8),
                    nameValue.length > 1 ? URLDecoder.decode(nameValue[1], StandardCharsets.UTF_8) : ""));
        }
        return parameters;
    }

    public String GetAuthenticateURL()
    {
        if (token == null)
        {
            System.out.println("You must call GetRequestToken before call GetAuthenticateURL");
            return "";
        }

        // The URL comes from the token's own configuration, not from the authenticate_url field,
        // so setAuthenticateURL has no effect here.
        return token.getAuthenticationURL();
    }
    
    
    public String GetAuthorizeURL()
    {
        if(token == null)
        {
            System.out.println("You must call GetRequestToken before call GetAuthorizeURL");
            return "";
        }
        
        return token.getAuthorizationURL();
    }
    
    public String GetRequestToken()
    {
        twitter = new TwitterFactory().getInstance();
        twitter.setOAuthConsumer(consumer_key, consumer_secret);

        try
        {
            // The request token is bound to callBackURL, so setCallBackURL has to come before this
            // call.
            token = twitter.getOAuthRequestToken(callBackURL);
            requestToken = token.getToken();
            requestTokenSecret = token.getTokenSecret();
            callBackConfirmed = token.getParameter("oauth_callback_confirmed");
            
            // The static table lets a different OAuthHelper, such as one handling the callback,
            // later find the secret from the token alone.
            tokens.put(token.getToken(), token.getTokenSecret());
            return token.getToken();
        }
        catch (TwitterException e)
        {
            System.out.println("GetRequestToken failed: " + e.getMessage());
            return "";
        }

    }

    /**
     * Overwrites any secret already stored for this token. oauthVerifier must be set first through
     * setOAuthVerifier, because GetOAuthAccessToken reads it.
     */
    public String GetAccessToken(String token, String tokenSecret)
    {
        tokens.put(token, tokenSecret);
        oauthToken = token;
        return GetOAuthAccessToken();
    }

    public String GetNonce()
    {
        // Gives 32 hex characters, because the four dashes of the 36-character UUID text are
        // removed.
        return UUID.randomUUID().toString().replace("-", "");
    }

    /**
     * Returns the HMAC-SHA1 digest as Base64. On failure it returns an empty string, which
     * oauthHeader would then put in as the signature.
     */
    public String SignBaseString(String baseString, String key)
    {
        try
        {
            Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "HmacSHA1"));
            return Base64.getEncoder().encodeToString(mac.doFinal(baseString.getBytes(StandardCharsets.UTF_8)));
        }
        catch (GeneralSecurityException e)
        {
            System.out.println("SignBaseString failed: " + e.getMessage());
            return "";
        }
    }

    public String GetTimestamp()
    {
        // Whole seconds, truncated; 1700000000999 ms becomes "1700000000".
        return Long.toString(System.currentTimeMillis() / 1000);
    }

    public String RequestTokenHeader(String httpMethod, String url, String nonce, String timestamp)
    {
        // At the request-token step there is no token secret yet, so the signing key is just the
        // encoded consumer secret followed by "&".
        return oauthHeader(httpMethod, url, nonce, timestamp, "", new HttpParameter("oauth_callback", callBackURL));
    }

    public String AuthorizationHeader(String httpMethod, String url, String nonce, String timestamp)
    {
        return oauthHeader(httpMethod, url, nonce, timestamp, oauthTokenSecret, new HttpParameter("oauth_token", oauthToken));
    }

    public String AccessTokenHeader(String httpMethod, String url, String token, String nonce, String timestamp)
    {
        // The secret comes from the static table, so the token must already have been stored by
        // GetRequestToken or GetAccessToken.
        return oauthHeader(httpMethod, url, nonce, timestamp, (String)tokens.get(token),
                new HttpParameter("oauth_token", token), new HttpParameter("oauth_verifier", oauthVerifier));
    }

    public String ApiHeader(String httpMethod, String url, String nonce, String timestamp)
    {
        return oauthHeader(httpMethod, url, nonce, timestamp, accessVerifier, new HttpParameter("oauth_token", accessToken));
    }    

    private String oauthHeader(String httpMethod, String url, String nonce, String timestamp, String tokenSecret,
            HttpParameter... stepParameters)
    {
        // Step parameters come first, followed by the five common oauth_ parameters. This list,
        // without query parameters, is what ends up in the header.
        List<HttpParameter> oauthParameters = new ArrayList<HttpParameter>(Arrays.asList(stepParameters));
        oauthParameters.add(new HttpParameter("oauth_consumer_key", consumer_key));
        oauthParameters.add(new HttpParameter("oauth_nonce", nonce));
        oauthParameters.add(new HttpParameter("oauth_signature_method", "HMAC-SHA1"));
        oauthParameters.add(new HttpParameter("oauth_timestamp", timestamp));
        oauthParameters.add(new HttpParameter("oauth_version", oauthVersion));

        // The base string of RFC 5849 3.4.1 signs the url's query parameters too.
        String[] urlQuery = url.split("\\?", 2);
        List<HttpParameter> signed = new ArrayList<HttpParameter>(oauthParameters);
        signed.addAll(parseParameters(urlQuery.length > 1 ? urlQuery[1] : null));
        // Sorted into HttpParameter's natural order before joining, because the signature covers
        // the parameters in sorted order. For example, count sorts before oauth_consumer_key.
        Collections.sort(signed);
        // The result has the form METHOD&encoded-url&encoded-params. The joined
        // "count=2&oauth_..." is encoded once more, giving "count%3D2%26oauth_...".
        String baseString = httpMethod.toUpperCase() + "&" + HttpParameter.encode(urlQuery[0]) + "&"
                + HttpParameter.encode(OAuthAuthorization.encodeParameters(signed));
        String key = HttpParameter.encode(consumer_secret) + "&" + HttpParameter.encode(tokenSecret);
        oauthParameters.add(new HttpParameter("oauth_signature", SignBaseString(baseString, key)));
        // The true flag quotes each value, and the comma separator gives a header such as OAuth
        // oauth_token="...",oauth_consumer_key="...", in list order rather than sorted.
        return "OAuth " + OAuthAuthorization.encodeParameters(oauthParameters, ",", true);
    }
    
}

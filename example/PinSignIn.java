// Desktop-style PIN sign-in with OAuthHelper, against the Twitter stand-in (see README).
import java.util.Scanner;

import ixrirel.OAuthHelper;

public class PinSignIn {

    public static void main(String[] args)
    {
        OAuthHelper helper = new OAuthHelper();
        helper.setConsumerKey(args[0]);
        helper.setConsumerSecret(args[1]);
        helper.setCallBackURL("oob");
        helper.setOAuthToken(helper.GetRequestToken());
        System.out.print("Sign in at " + helper.GetAuthorizeURL() + "\nVerifier: ");
        helper.setOAuthVerifier(new Scanner(System.in).nextLine());
        System.out.println("Access token: " + helper.GetOAuthAccessToken());
        System.out.println("User " + helper.getUserId() + ", " + helper.getUserScreenName() + ": " + helper.GetUserData());
        // The token pair read back after the exchange becomes the pair that signs API headers, in
        // the same order as the tests' signedIn.
        helper.setAccessToken(helper.getOAuthToken());
        helper.setAccessVerifier(helper.getOAuthTokenSecret());
        String url = "http://localhost:8080/1.1/users/show.json?screen_name=" + helper.getUserScreenName();
        System.out.println(helper.GetOauthApiHeader("GET", url, null));
    }
}

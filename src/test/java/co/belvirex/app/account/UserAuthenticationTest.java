/*
 * Runs the account screens under Robolectric against the in-process shop that ShopRule seeds
 * afresh for each test. Each test opens the screen, fills and taps the form, then polls the main
 * looper, where the shop's answers arrive from the network thread. It then checks the shop's
 * state, the stored access token, the cart repository and the dialog on screen. A dialog is
 * matched as "title: message" and dismissed, so the next check sees only what came after it.
 */
package co.belvirex.app.account;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import co.belvirex.app.ShopRule;
import co.belvirex.app.account.modules.userauthentication.UserAuthenticationActivity;
import co.belvirex.app.main.MainActivity;
import co.belvirex.app.utils.enums.PaymentType;
import co.belvirex.app.utils.helpers.PreferencesHelper;
import co.belvirex.app.utils.repositories.cart.CartRepository;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class UserAuthenticationTest {

    /**
     * The seeded customer; the shop holds their last incomplete checkout of 2 shirts and 1 jacket.
     */
    private static final String EMAIL = ShopRule.ANA_EMAIL;
    private static final String PASSWORD = ShopRule.ANA_PASSWORD;

    @Rule
    public final ShopRule shop = new ShopRule();

    /**
     * Set by openAccount or by the authentication-activity test; every helper reads its views from
     * it.
     */
    private Activity activity;

    // The launcher with its toolbar's account action tapped.
    private void openAccount() {
        // Idling after setup and again after the menu tap lets posted work run, so the account
        // screen is shown before the test types.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(getMainLooper()).idle();
        shadowOf(activity).clickMenuItem(R.id.actionAccount);
        shadowOf(getMainLooper()).idle();
    }

    private void type(int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    // A second later than the last tap, so the form's double-tap guard lets it through.
    private void tap(int id) {
        // Advancing the paused looper's clock by 2 s keeps every tap more than a second apart and
        // runs whatever falls due on the way.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(2));
        activity.findViewById(id).performClick();
    }

    private void signIn(String email, String password) {
        type(R.id.email, email);
        type(R.id.password, password);
        tap(R.id.submit);
    }

    // Shop answers reach the main looper from the network thread.
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // At most 500 rounds of about 10 ms, about 5 s in all, before the assertion fails.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            shadowOf(getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue(condition.getAsBoolean());
    }

    // Title and message of the dialog on screen, null when none is.
    private static String dialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // A dismissed latest dialog reads as none, so an old dialog is never matched twice.
        if (dialog == null || !dialog.isShowing()) return null;
        TextView title = dialog.findViewById(R.id.alertTitle);
        TextView message = dialog.findViewById(android.R.id.message);
        return title.getText() + ": " + message.getText();
    }

    private void waitForDialog(String expected) throws InterruptedException {
        waitFor(() -> expected.equals(dialog()));
        ShadowDialog.getLatestDialog().dismiss();
    }

    private boolean showsAccount() {
        // The logout button exists only on the signed-in account view; the form has submit
        // instead.
        return activity.findViewById(R.id.logout) != null;
    }

    @Test
    public void signInStoresTheSessionFetchesTheCartAndShowsTheAccount() throws Exception {
        openAccount();
        signIn(EMAIL, PASSWORD);
        waitFor(this::showsAccount);
        // The shop must map the token now stored in preferences to this customer.
        assertEquals(EMAIL, shop.getServer().customerEmailForToken(PreferencesHelper.INSTANCE.getCustomerAccessToken()));
        assertNull(activity.findViewById(R.id.submit));
        // Sign-in loads the seeded checkout into the cart: 2 entries, the shirt first with
        // quantity 2.
        waitFor(() -> CartRepository.INSTANCE.getProductsLiveData().getValue().size() == 2);
        assertEquals(ShopRule.SHIRT.getVariantId(), CartRepository.INSTANCE.getProductsLiveData().getValue().get(0).getVariantId());
        assertEquals(2, CartRepository.INSTANCE.getProductsLiveData().getValue().get(0).getQuantity());
    }

    @Test
    public void signUpCreatesTheCustomerThenSignsIn() throws Exception {
        openAccount();
        // The swap turns the form into sign-up, which shows the name fields.
        tap(R.id.swap);
        shadowOf(getMainLooper()).idle();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.firstName).getVisibility());
        type(R.id.firstName, "Bea");
        type(R.id.lastName, "Novak");
        signIn("bea@example.com", "pass1234");
        waitFor(this::showsAccount);
        // The typed first name is saved with the new customer, and a token for that customer is
        // stored afterwards, so sign-up also signs in.
        assertEquals("Bea", shop.getServer().customer("bea@example.com").get("firstName").getAsString());
        assertEquals("bea@example.com", shop.getServer().customerEmailForToken(PreferencesHelper.INSTANCE.getCustomerAccessToken()));
    }

    @Test
    public void forgotPasswordAsksTheShopToSendTheResetEmail() throws Exception {
        openAccount();
        type(R.id.email, EMAIL);
        tap(R.id.forgotPassword);
        waitForDialog("Success: We sent you an email with a link to reset your password.");
        // Exactly one recovery email, for the typed address, reached the shop.
        assertEquals(List.of(EMAIL), shop.getServer().recoveryEmails());
    }

    @Test
    public void logOutDropsTheSessionAndBringsBackTheForm() throws Exception {
        // Signing in through the rule before the screen opens makes the account view show from the
        // start.
        shop.signIn(EMAIL, PASSWORD);
        openAccount();
        tap(R.id.logout);
        waitFor(() -> activity.findViewById(R.id.submit) != null);
        assertNull(PreferencesHelper.INSTANCE.getCustomerAccessToken());
    }

    @Test
    public void authenticationActivityEndsOkWithItsPaymentTypeAfterSignIn() throws Exception {
        // The payment type given at start must come back unchanged in the result, with RESULT_OK.
        Intent intent = new Intent().putExtra("paymentType", PaymentType.WEB);
        activity = Robolectric.buildActivity(UserAuthenticationActivity.class, intent).setup().get();
        shadowOf(getMainLooper()).idle();
        signIn(EMAIL, PASSWORD);
        waitFor(activity::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals(PaymentType.WEB, shadowOf(activity).getResultIntent().getSerializableExtra("paymentType"));
    }

    @Test
    public void smartLockRequestsAtStartDeletesAfterAFailedSignInSavesAfterAGoodOneQuietly() throws Exception {
        openAccount();
        signIn(EMAIL, "wrong");
        waitForDialog("Error signing in: Unidentified customer");
        signIn(EMAIL, PASSWORD);
        waitFor(this::showsAccount);
        List<String> calls = new ArrayList<>();
        waitFor(() -> {
            calls.clear();
            // Keeps the part of each log message before the first colon; the loop rebuilds the
            // list each round until three entries have come.
            ShadowLog.getLogsForTag("SmartLock").forEach(log -> calls.add(log.msg.split(":")[0]));
            return calls.size() == 3;
        });
        // The failed attempt's delete falls between the request made at start and the save after
        // the good sign-in.
        assertEquals(List.of("request", "delete", "save"), calls);
        tap(R.id.logout);
        waitFor(() -> activity.findViewById(R.id.submit) != null);
        // Waiting and idling again after logout gives any late dialog time to appear; none may.
        Thread.sleep(200);
        shadowOf(getMainLooper()).idle();
        assertNull(dialog());
    }

    @Test
    public void invalidFieldsShowTheirDialogAndSendNothing() throws Exception {
        openAccount();
        // Empty, malformed and missing fields each show their own message under the sign-in title.
        signIn("", PASSWORD);
        waitForDialog("Error signing in: Please enter your email.");
        signIn("anna@", PASSWORD);
        waitForDialog("Error signing in: Please enter a valid email.");
        signIn(EMAIL, "");
        waitForDialog("Error signing in: Please enter your password.");
        type(R.id.email, "anna");
        tap(R.id.forgotPassword);
        // The reset flow shows its validation message under the plain "Error" title.
        waitForDialog("Error: Please enter a valid email.");

        tap(R.id.swap);
        type(R.id.lastName, "Novak");
        signIn("bea@example.com", "pass1234");
        // Sign-up without a first name shows its message under the sign-up title.
        waitForDialog("Error signing up: Please enter your first name.");

        Thread.sleep(200);
        shadowOf(getMainLooper()).idle();
        assertNull(dialog());
        // Nothing invalid reached the shop: no token, no new customer and no recovery email.
        assertNull(PreferencesHelper.INSTANCE.getCustomerAccessToken());
        assertNull(shop.getServer().customer("bea@example.com"));
        assertEquals(List.of(), shop.getServer().recoveryEmails());
    }

    @Test
    public void shopErrorsShowTheShopsMessageUnderTheFlowsTitle() throws Exception {
        openAccount();
        signIn(EMAIL, "wrong");
        waitForDialog("Error signing in: Unidentified customer");

        type(R.id.email, "nobody@example.com");
        tap(R.id.forgotPassword);
        // An unknown address gives the shop's own message for the reset.
        waitForDialog("Error: Could not find customer");

        tap(R.id.swap);
        type(R.id.firstName, "Anna");
        type(R.id.lastName, "Again");
        signIn(EMAIL, PASSWORD);
        // Signing up with the seeded customer's email fails with the shop's message and stores no
        // token.
        waitForDialog("Error signing up: Email has already been taken");
        assertNull(PreferencesHelper.INSTANCE.getCustomerAccessToken());
    }
}

/*
 * Drives AccountViewModel with a user repository that fails every call and checks which error
 * dialog data each failure becomes. The shop's own message wins and is shown under the flow's
 * title as ApiErrorDialogData. Without a message, the exception's string id is used as
 * GeneralDialogData. Any other exception falls back to the generic account error. The real object
 * repositories fill every other constructor slot.
 */
package co.belvirex.app.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import co.belvirex.app.account.modules.AccountViewModel;
import co.belvirex.app.account.utils.ValidationHelper;
import co.belvirex.app.account.utils.poko.AuthenticationDialogData.ApiErrorDialogData;
import co.belvirex.app.account.utils.poko.AuthenticationDialogData.GeneralDialogData;
import co.belvirex.app.utils.BelvirexConfiguration;
import co.belvirex.app.utils.pokos.UserException;
import co.belvirex.app.utils.repositories.cart.CartRepository;
import co.belvirex.app.utils.repositories.user.UserRepositoryInterface;
import co.belvirex.app.utils.repositories.wishlist.WishListRepository;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AccountViewModelErrorsTest {

    /** A shop that fails every call: sign-in and sign-up with `failure`, the reset with its message. */
    private static class FailingUserRepository implements UserRepositoryInterface {
        /**
         * Handed to the failure callback of sign-in and sign-up; each step sets it just before the
         * call it is meant for.
         */
        Exception failure;
        /**
         * Counts every call that reaches this repository, so the test can tell that no flow
         * stopped short of the shop.
         */
        int calls;

        /**
         * Reports a signed-out customer to the view model.
         */
        @Override public boolean isUserLoggedIn() { return false; }

        @Override public void authenticateUser(String email, String password, Function0<Unit> success, Function1<? super Exception, Unit> failure) {
            calls++;
            failure.invoke(this.failure);
        }

        @Override public void createCustomer(String firstName, String lastName, String email, String password,
                                             Function0<Unit> success, Function1<? super Exception, Unit> failure) {
            calls++;
            failure.invoke(this.failure);
        }

        @Override public void resetUserPassword(String email, Function0<Unit> success, Function1<? super String, Unit> failure) {
            calls++;
            // The reset fails with this fixed text, not with the failure field; the last dialog
            // expects exactly this text.
            failure.invoke("No customer with that email");
        }
    }

    private final FailingUserRepository shop = new FailingUserRepository();
    private final AccountViewModel viewModel = new AccountViewModel(WishListRepository.INSTANCE, ValidationHelper.INSTANCE,
            CartRepository.INSTANCE, shop, BelvirexConfiguration.INSTANCE);

    @Test
    public void shopMessagesWinThenTheirStringIdThenTheGenericErrorUnderTheFlowsTitle() {
        // A UserException with a message: the message is shown as given, under the sign-in title.
        shop.failure = new UserException("Unidentified customer", null);
        viewModel.onLoginClicked("anna@example.com", "wrong");
        assertEquals(new ApiErrorDialogData(R.string.error_signing_in, "Unidentified customer"), viewModel.getErrorLiveData().getValue());

        // No message but a string id: that id becomes the dialog's message, under the sign-up
        // title.
        shop.failure = new UserException(null, R.string.validation_empty_password);
        viewModel.signupClicked("Anna", "Lind", "anna@example.com", "pw");
        assertEquals(new GeneralDialogData(R.string.error_signing_up, R.string.validation_empty_password), viewModel.getErrorLiveData().getValue());

        // A plain exception carries neither, so the generic error_on_account_process is shown.
        shop.failure = new RuntimeException("socket closed");
        viewModel.onLoginClicked("anna@example.com", "pw");
        assertEquals(new GeneralDialogData(R.string.error_signing_in, R.string.error_on_account_process), viewModel.getErrorLiveData().getValue());

        viewModel.onSendResetPasswordLinkClicked("anna@example.com");
        assertEquals(new ApiErrorDialogData(R.string.error, "No customer with that email"), viewModel.getErrorLiveData().getValue());
        // Four flows gave four calls, so none of these inputs was stopped by validation before
        // reaching the shop.
        assertEquals(4, shop.calls);
    }
}

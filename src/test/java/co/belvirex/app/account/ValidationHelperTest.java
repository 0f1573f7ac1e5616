/*
 * Checks that validateUserFields returns the string id for the first failing field, in the order
 * email, password, first name, last name, or null when none fails.
 */
package co.belvirex.app.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import co.belvirex.app.account.utils.ValidationHelper;
import org.junit.Test;

public class ValidationHelperTest {

    /**
     * Reached through INSTANCE; the boxed Integer result lets it be compared with both R.string
     * ids and null.
     */
    private static Integer validate(String email, String password, String firstName, String lastName) {
        return ValidationHelper.INSTANCE.validateUserFields(email, password, firstName, lastName);
    }

    @Test
    public void reportsTheFirstProblemInOrderEmailPasswordNames() {
        // A blank email fails as empty before the empty password and names are looked at.
        assertEquals((Integer) R.string.validation_empty_email, validate(" ", "", "", ""));
        assertEquals((Integer) R.string.validation_invalid_email, validate("anna@", "", null, null));
        assertEquals((Integer) R.string.validation_invalid_email, validate("anna.example.com", "pw", null, null));
        assertEquals((Integer) R.string.validation_empty_password, validate("anna@example.com", "", "", ""));
        assertEquals((Integer) R.string.validation_empty_first_name, validate("anna@example.com", "pw", " ", ""));
        assertEquals((Integer) R.string.validation_empty_last_name, validate("anna@example.com", "pw", "Anna", ""));
    }

    @Test
    public void passesWhenEveryGivenFieldIsFilledAndSkipsFieldsNotGiven() {
        assertNull(validate("anna@example.com", "pw", "Anna", "Lind"));
        // A null password and null names are skipped, while empty strings fail.
        assertNull(validate("anna@example.com", null, null, null));
    }
}

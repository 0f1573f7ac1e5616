package co.belvirex.app.account.utils

interface ValidationHelperInterface {

    /**
     * The string id of the first problem, or null when every given field passes. A null password or
     * name is not checked.
     */
    fun validateUserFields(email: String,
                           password: String? = null,
                           firstName: String? = null,
                           lastName: String? = null): Int?
}

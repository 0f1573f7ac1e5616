package co.belvirex.app.utils.repositories.user

object UserRepository : UserRepositoryInterface {
    override fun isUserLoggedIn(): Boolean = TODO()
    override fun authenticateUser(email: String, password: String, success: () -> Unit, failure: (Exception) -> Unit): Unit = TODO()
    override fun createCustomer(firstName: String, lastName: String, email: String, password: String,
                                success: () -> Unit, failure: (Exception) -> Unit): Unit = TODO()
    override fun resetUserPassword(email: String, success: () -> Unit, failure: (String) -> Unit): Unit = TODO()
}

package co.belvirex.app.utils.repositories.wishlist

object WishListRepository : WishListRepositoryInterface {
    override fun clearData(): Unit = TODO()
}

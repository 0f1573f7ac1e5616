package co.belvirex.app.utils.repositories.wishlist

object WishListRepository : WishListRepositoryInterface {

    // The signed-in customer's wish list as last fetched (its product ids), kept for this process only.
    private var wishListProductIds: List<String>? = null

    /**
     * Drops the cached ids, as a new process would start without them.
     */
    override fun clearData() {
        wishListProductIds = null
    }
}

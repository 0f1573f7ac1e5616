/*
 * Lets callers drop the cached wish list.
 */
package co.belvirex.app.utils.repositories.wishlist

interface WishListRepositoryInterface {
    fun clearData()
}

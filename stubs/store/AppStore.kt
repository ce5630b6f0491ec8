package store

import android.os.Handler
import android.os.Looper
import java.util.UUID

/**
 * Stand-in for the app store's billing service (none is served here). Its caller registers the
 * products. A purchase is unpaid (the user cancels) unless a test's own call to [payNextPurchase]
 * says that the next one is paid. The store keeps the tokens that it issued and the purchases; an
 * in-app product can't be bought again until it is consumed, a subscription until it expires.
 */
object AppStore {
    const val OK = 0
    const val ITEM_UNAVAILABLE = 4
    const val ITEM_ALREADY_OWNED = 7

    class Product(val id: String, val type: String, val title: String, val price: String, val periodMillis: Long)

    class Purchase(val product: Product, val orderId: String, val token: String, val purchaseTime: Long) {
        val expiryTime get() = purchaseTime + product.periodMillis
        var acknowledged = false
    }

    private val products = LinkedHashMap<String, Product>()
    private val owned = ArrayList<Purchase>()
    private val issuedTokens = HashSet<String>()
    private var nextPaid = false

    /** Registers a product; type is "inapp" or "subs", periodMillis a subscription's period. */
    fun addProduct(id: String, type: String, title: String, price: String, periodMillis: Long = 0) {
        products[id] = Product(id, type, title, price, periodMillis)
    }

    fun payNextPurchase() {
        nextPaid = true
    }

    fun connect(onConnected: () -> Unit) {
        Handler(Looper.getMainLooper()).post(onConnected)
    }

    fun product(id: String) = products[id]

    /** Purchases not consumed, oldest first; a subscription stays after it expires. */
    fun ownedPurchases(): List<Purchase> = owned.toList()

    /** Answers with a code, and the purchase when it is paid; OK without one: the user cancelled. */
    fun purchase(productId: String, result: (code: Int, purchase: Purchase?) -> Unit) {
        val product = products[productId] ?: return result(ITEM_UNAVAILABLE, null)
        val now = System.currentTimeMillis()
        if (owned.any { it.product == product && (product.type == "inapp" || it.expiryTime > now) }) return result(ITEM_ALREADY_OWNED, null)
        if (!nextPaid) return result(OK, null)
        nextPaid = false
        val purchase = Purchase(product, "GPA." + UUID.randomUUID(), UUID.randomUUID().toString(), System.currentTimeMillis())
        issuedTokens += purchase.token
        owned += purchase
        result(OK, purchase)
    }

    fun isIssued(token: String) = token in issuedTokens

    fun consume(token: String) {
        owned.removeAll { it.token == token }
    }

    fun acknowledge(token: String) {
        owned.find { it.token == token }?.acknowledged = true
    }
}

// Stand-in for the store's billing service, which is not rebuilt here. It answers unpaid; only a
// test sets paid.
package billing

object Billing {
    var paid = false

    fun purchase(product: String, result: (Boolean) -> Unit) = result(paid)
}

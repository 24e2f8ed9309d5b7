/*
 * An unpaid callback changes nothing; AdsTest checks that premiumForever then stays false.
 */
package app.player.ads

import billing.Billing

/**
 * Buys premium from the store's billing service; a paid answer is saved as premium forever.
 */
class PremiumHelper(val activity: MainActivity) {
    fun buyPremium() = Billing.purchase("premium") { paid ->
        if (paid) activity.savePremiumStatus("premiumForever", true)
    }
}

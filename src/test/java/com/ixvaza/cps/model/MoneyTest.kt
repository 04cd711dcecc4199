/*
 * Checks the money model and the converter that makes the amount string sent to the reader.
 * BigDecimalMoney keeps the amount and looks up the currency's alphabetic code from its numeric
 * one, and MoneyRounder returns a new money with the same currency.
 */
package com.ixvaza.cps.model

import com.ixvaza.cps.model.model.BigDecimalMoney
import com.ixvaza.cps.model.model.MaterialCurrency
import com.ixvaza.cps.model.utils.MoneyRounder
import com.ixvaza.payments.transaction.core.transaction.converter.PaymentsMoneyConverter
import org.junit.Assert.assertEquals
import org.junit.Test
import java.math.BigDecimal
import java.util.Locale

class MoneyTest {

    @Test
    fun convertsAndRoundsMoney() {
        val money = BigDecimalMoney(BigDecimal("12.345"), MaterialCurrency("840", "$"))
        assertEquals(12.345, money.amount, 0.0)
        assertEquals("USD", money.currency.isoCode.alphabetic)
        assertEquals("", MaterialCurrency("", "").name_en)

        val rounded = MoneyRounder.create(MoneyRounder.TYPE.DEFAULT).round(money)
        // DEFAULT rounds 12.345 up to 12.35, and INT below drops the fraction to 12.0.
        assertEquals(12.35, rounded.amount, 0.0)
        assertEquals(money.currency, rounded.currency)
        assertEquals(12.0, MoneyRounder.create(MoneyRounder.TYPE.INT).round(money).amount, 0.0)
    }

    // The amount the reader is sent, in minor units: a whole-unit currency keeps no decimals
    @Test
    fun convertsAmountsToReaderDigits() {
        val converter = PaymentsMoneyConverter(Locale("es", "AR"))
        // Worked example: 1500.50 becomes 150050 minor units.
        assertEquals("150050", converter.convertToString(BigDecimalMoney(BigDecimal("1500.50"), MaterialCurrency("032", "$"))))
        // Exponent ZERO keeps no decimals, so 1500.4 is sent as 1500.
        assertEquals("1500", converter.convertToString(BigDecimalMoney(BigDecimal("1500.4"), MaterialCurrency("152", "$", MaterialCurrency.Exponent.ZERO))))
    }
}

/*
 * Every transaction type the reader can be given, from Goods and Sale to the ECQ_ load entries.
 */
package com.ixvaza.reader.dspread.model

enum class DspreadTransactionType {
    Goods,
    Services,
    Cash,
    Cashback,
    Inquiry,
    Transfer,
    Admin,
    CashDeposit,
    Payment,
    PublicBankOfChinaLOG,
    Sale,
    Preuth,
    Refund,
    UpdatePin,
    ECQ_DesignatedLoad,
    ECQ_UndesignatedLoad,
    ECQ_CashLoad,
    ECQ_CashLoadVoid,
    ECQ_InquireLog
}

/*
 * The kinds of point of interaction a gateway request can name.
 */
package com.ixvaza.payments.transaction.model.gateway

enum class GwEndUserInterface {
    Pos,
    MPos,
    WirelessPos,
    TicketMachine,
    CallCenterOperator,
    Web,
    SmartPos
}

/*
 * Card insertion states, with Any standing for either one.
 */
package com.ixvaza.cps.model.model.transaction.reader

enum class CardInsertionStatus { Inserted, NotInserted, Any }

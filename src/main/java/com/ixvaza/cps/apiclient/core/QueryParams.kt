/*
 * Joins the items' toString() values with commas, so [1, "a", 2] renders as 1,a,2.
 */
package com.ixvaza.cps.apiclient.core

class QueryParams(val list: List<Any>) {
    override fun toString(): String = list.map { it.toString() }
        .joinToString(",")
}

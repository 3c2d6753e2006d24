/*
 * Decides whether a result column value matches its reference value, with one Method object per
 * comparison rule. Singleton and Count compare trimmed text, and only the first of them ignores
 * case. Sum, Ratio and Avg first handle a literal "null", then compare the parsed Double values
 * within a tolerance.
 */
package io.zennenex.qa.verify

/**
  * 定义各种verify method的具体比较逻辑.
  */
object SingletonMethod extends Method {
    /**
     * Trimmed, case-insensitive equality, so " Abc" matches "abc".
     */
    override def verify(resCol: String, refCol: String): Boolean =
        refCol.trim.equalsIgnoreCase(resCol.trim)
}

object CountMethod extends Method {
    /**
     * Case matters here, so "abc" does not match "ABC", but surrounding spaces are still ignored.
     */
    override def verify(resCol: String, refCol: String): Boolean =
        refCol.trim.equals(resCol.trim)
}

object SumMethod extends Method {
    override def verify(resCol: String, refCol: String): Boolean =
        if (resCol.equalsIgnoreCase("null")) {
            if (refCol.equalsIgnoreCase("null")) true
            else false
        } else {
            val resVal = resCol.trim.toDouble
            val refVal = refCol.trim.toDouble
            // Absolute tolerance of 100, inclusive: result 250 against reference 150 passes, and
            // 250.1 fails.
            if (resVal > refVal + 100 || resVal < refVal - 100) false
            else true
        }
}

object RatioMethod extends Method {
    override def verify(resCol: String, refCol: String): Boolean = {
        if (resCol.equalsIgnoreCase("null")) {
            if (refCol.equalsIgnoreCase("null")) true
            else false
        } else {
            // deviation ends as |resVal - refVal|, e.g. result 198 against reference 200 gives 2.
            var deviation: Double = 0
            val resVal: Double = resCol.trim.toDouble
            val refVal: Double = refCol.trim.toDouble
            if (resVal >= refVal) {
                deviation = resVal - refVal
            } else {
                deviation = refVal - resVal
            }
            // The tolerance is relative and exclusive, under 1% of |refVal|: reference 200 accepts
            // 201.9 but not 202. A zero reference accepts only an equal result.
            if (refVal > 0) {
                if (deviation >= refVal * 0.01) false
                else true
            } else {
                // A negative reference uses its magnitude as the base: with reference -200 the
                // deviation must stay under 2, so -198.5 passes and -202 fails.
                if (deviation > 0 && deviation >= refVal * 0.01 * -1) false
                else true
            }
        }
    }
}

object AvgMethod extends Method {
    override def verify(resCol: String, refCol: String): Boolean = {
        if (resCol.equalsIgnoreCase("null")) {
            if (refCol.equalsIgnoreCase("null")) true
            else false
        } else {
            // The null handling, absolute deviation and sign cases here work exactly as in
            // RatioMethod.
            var deviation: Double = 0
            val resVal: Double = resCol.trim.toDouble
            val refVal: Double = refCol.trim.toDouble
            if (resVal >= refVal) {
                deviation = resVal - refVal
            } else {
                deviation = refVal - resVal
            }
            // Same 1% rule as RatioMethod.
            if (refVal > 0) {
                if (deviation >= refVal * 0.01) false
                else true
            } else {
                if (deviation > 0 && deviation >= refVal * 0.01 * -1) false
                else true
            }
        }
    }
}

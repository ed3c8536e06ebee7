package com.example.ui.components

import java.text.NumberFormat
import java.util.Locale

/** US dollars with no cents, e.g. 1234567.8 gives "$1,234,568". */
fun formatCurrency(amount: Double): String =
    NumberFormat.getCurrencyInstance(Locale.US).apply { maximumFractionDigits = 0 }.format(amount)

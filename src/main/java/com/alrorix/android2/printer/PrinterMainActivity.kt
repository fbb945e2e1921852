package com.alrorix.android2.printer

import androidx.appcompat.app.AppCompatActivity

/**
 * Printer and app settings screen; its content comes with the settings issue.
 */
class PrinterMainActivity : AppCompatActivity()

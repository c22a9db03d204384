package com.dordator.qr.qrbox.oversea.qr_box_os.framework.model

/**
 * result "Y" means the terms at conditionURL must be accepted first; imageScanURL is the campaign
 * picture shown after a scan.
 */
data class TermAndCondition(val result: String?, val conditionURL: String?, val imageScanURL: String?)

/*
 * TermAndConditions is a plain ArrayList of TermAndCondition under its own class name.
 */
package com.dordator.qr.qrbox.oversea.qr_box_os.framework.model

class TermAndConditions : ArrayList<TermAndCondition>()

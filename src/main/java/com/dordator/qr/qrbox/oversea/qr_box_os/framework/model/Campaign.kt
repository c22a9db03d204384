/*
 * Campaign record: IsCampaign is required, while ImageURL and RegisterType may be null.
 */
package com.dordator.qr.qrbox.oversea.qr_box_os.framework.model

data class Campaign(val IsCampaign: String,
                    val ImageURL: String?,
                    val RegisterType: String?)

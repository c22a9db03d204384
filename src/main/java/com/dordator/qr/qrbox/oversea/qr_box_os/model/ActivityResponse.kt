/*
 * These are three nested value classes: a nullable list of groups, each group holding rows of two
 * columns.
 */
package com.dordator.qr.qrbox.oversea.qr_box_os.model

data class ActivityResponse(val data: List<ActivityGroup>?)

data class ActivityGroup(val title: String?, val groupID: String?, val items: List<ActivityItem>)

data class ActivityItem(val colLeft: String?, val colRight: String?)

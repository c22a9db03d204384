/*
 * Declares an empty class whose type alone carries all its meaning.
 */
package com.dordator.qr.qrbox.oversea.qr_box_os.framework.events

class ReceivedNotificationEvent

/*
 * A concrete ArrayList subclass of Location, giving the list a named type.
 */
package com.dordator.qr.qrbox.oversea.qr_box_os.framework.model;

import java.util.ArrayList;

public class Locations extends ArrayList<Location> {}

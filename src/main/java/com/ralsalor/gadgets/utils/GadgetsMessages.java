/*
 * Message keys that gadget exceptions carry, each in the "gadgets." namespace.
 */
package com.ralsalor.gadgets.utils;

/**
 * Keys of the messages that gadget exceptions carry.
 */
public final class GadgetsMessages {

	public static final String GADGET_NOT_FOUND = "gadgets.gadgetNotFound";
	public static final String GADGET_MEMBER_IS_MISSING = "gadgets.gadgetMemberIsMissing";
	public static final String GADGET_APPLICATION_MEMBER_IS_MISSING = "gadgets.gadgetApplicationMemberIsMissing";
	public static final String ILLEGAL_GADGET_IMAGE_PATH = "gadgets.illegalGadgetImagePath";
	public static final String GENERAL_GADGET_INCONSISTENCY = "gadgets.generalGadgetInconsistency";

	/**
	 * The private constructor keeps the class from being instantiated; it only holds constants.
	 */
	private GadgetsMessages() {
	}
}

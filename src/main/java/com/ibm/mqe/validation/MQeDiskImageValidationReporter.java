/*
 * Callback interface that receives validation messages at three severities: error, warning and
 * information.
 */
package com.ibm.mqe.validation;

public interface MQeDiskImageValidationReporter
{

    public void validationError(String msg);
    public void validationWarning(String msg);
    public void validationInformation(String msg);

    public static final short[] version = { 2, 0, 1, 8 };

}

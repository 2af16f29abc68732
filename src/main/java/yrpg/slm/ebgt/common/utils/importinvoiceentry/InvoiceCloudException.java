/*
 * Defines the checked exception raised when invoice data from the web cannot be used. Each
 * constructor passes its message, cause and flags straight to Exception.
 */
package yrpg.slm.ebgt.common.utils.importinvoiceentry;

public class InvoiceCloudException extends Exception {
	private static final long serialVersionUID = -1578826456044357527L;

public InvoiceCloudException() {
    }

    public InvoiceCloudException(String message, Throwable cause, boolean enableSuppression, boolean writableStackTrace) {
        super(message, cause, enableSuppression, writableStackTrace);
    }

    public InvoiceCloudException(String message, Throwable cause) {
        super(message, cause);
    }

    public InvoiceCloudException(String message) {
        super(message);
    }

    public InvoiceCloudException(Throwable cause) {
        super(cause);
    }


}

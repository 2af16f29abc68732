/*
 * Declares an empty interface that has no methods or constants of its own.
 */
package yrpg.slm.ebgt.common.utils.importinvoiceentry;

public interface InvoiceClientInterface {

}

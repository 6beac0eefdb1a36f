/*
 * Shared constants: a PDF file extension and two request codes.
 */
package jp.calbelix.mctest;

class Constant {

	public static final String FILE_EXTENSION_PDF = "pdf";
	public static final int REQUEST_CODE_MISC = 1001;
	public static final int REQUEST_CODE_BOOKSHELF = 1002;
	
}

/*
 * Wraps a local File as a Connection and marks it valid; the string constructor first parses the
 * text as a URI and turns it into that File.
 */
package unnamed;

import java.io.File;
import java.net.URI;

public class FileSource implements Connection{
	private File file;//本地文件
	private boolean valid;

	public FileSource( File file )
	{
		this.file = file;
		valid = true;
	}
	
	public FileSource( String filepath )
	{
		this(fileFromUri( filepath ));
	}
	/**********************************************************
	 *方法介绍：把URI字符串转换为一个本地文件
	 ***********************************************************/
	public static final File fileFromUri(String uri)
	{
		// URI.create throws IllegalArgumentException on malformed text, and new File(URI) rejects
		// a URI that is not an absolute file URI.
		URI uri2= URI.create( uri );
		return new File (uri2);
	}
}

// Stand-in for the bdf framework's FileUtil, handing on to Spring's FileCopyUtils and StreamUtils.
package com.melnelor.bdf.util.base;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;

import org.springframework.util.FileCopyUtils;
import org.springframework.util.StreamUtils;

public class FileUtil {

	public static String toString(Reader reader) throws IOException {
		return FileCopyUtils.copyToString(reader);
	}

	public static int copy(InputStream in, OutputStream out) throws IOException {
		return StreamUtils.copy(in, out);
	}
}

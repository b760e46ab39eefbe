/*
 * Multipart entity that reports upload progress. writeTo wraps the target stream in a
 * CountingOutputStream, which passes each write through and then, when both a listener and a
 * ShareTask were given, stores the running byte total in the task and calls onProgress. The total
 * counts boundaries and part headers as well as file and text bytes.
 */
package wshz.share.utils;

import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.Charset;

import wshz.share.ShareHelper;

public class ShareMultipartEntity extends MultipartEntity {
	private final ShareHelper.ShareTaskListener listener;
	private final ShareTask shareTask;

	public ShareMultipartEntity(final ShareHelper.ShareTaskListener listener, final ShareTask shareTask) {
		super();
		this.listener = listener;
		this.shareTask = shareTask;
	}

	public ShareMultipartEntity(final HttpMultipartMode mode, final ShareHelper.ShareTaskListener listener,
			final ShareTask shareTask) {
		super(mode);
		this.listener = listener;
		this.shareTask = shareTask;
	}

	public ShareMultipartEntity(final HttpMultipartMode mode, final String boundary, final Charset charset,
			final ShareHelper.ShareTaskListener listener, final ShareTask shareTask) {
		super(mode, boundary, charset);
		this.listener = listener;
		this.shareTask = shareTask;
	}

	@Override
	public void writeTo(final OutputStream outstream) throws IOException {
		// A new counter is made for each writeTo call, so writing the entity again counts from 0.
		super.writeTo(new CountingOutputStream(outstream, this.listener, this.shareTask));
	}

	public class CountingOutputStream extends FilterOutputStream {

		private final ShareHelper.ShareTaskListener listener;
		private long transferred;
		private final ShareTask shareTask;
		private long tempSize = 0;

		public CountingOutputStream(final OutputStream out, final ShareHelper.ShareTaskListener listener,
				final ShareTask shareTask) {
			super(out);
			this.listener = listener;
			this.shareTask = shareTask;
			this.transferred = 0;
		}

		/**
		 * Overridden because FilterOutputStream's default sends a byte array one byte at a time
		 * through write(int). Bytes are counted only after the underlying write returns, so a
		 * failed write adds nothing.
		 */
		@Override
		public void write(byte[] b, int off, int len) throws IOException {
			out.write(b, off, len);
			this.transferred += len;
			
			if (this.listener != null && this.shareTask != null) {
				shareTask.setCurrentSize(this.transferred);
				// Runs on the writing thread once per write call, so how often it fires depends on
				// the caller's buffer sizes.
				this.listener.onProgress(this.shareTask);
			}
		}

		@Override
		public void write(int b) throws IOException {
			// Single-byte writes report progress after every byte.
			out.write(b);
			this.transferred++;
			if (this.listener != null && this.shareTask != null) {
				shareTask.setCurrentSize(this.transferred);
				this.listener.onProgress(this.shareTask);
			}
		}
	}
}

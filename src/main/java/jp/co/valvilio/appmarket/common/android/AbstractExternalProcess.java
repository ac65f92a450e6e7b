/*
 * Runs an external command built by a subclass and reports whether it exited with status 0. exec
 * asks makeCommandList for the command and arguments, starts the process, then hands stdout to
 * mStdOutReader and stderr to a fresh logging reader, each on its own thread, before waiting for
 * the exit code. By default stdout is also logged line by line, and a subclass can pass its own
 * OutputReader to consume it instead. toString calls makeCommandList again, so the log text
 * follows the subclass's current command.
 */
package jp.co.valvilio.appmarket.common.android;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

/**
 * 外部プロセスを実行する層
 *
 */
public abstract class AbstractExternalProcess {

	/**
	 * 標準出力ストリーム読み出し用スレッド
	 */
	protected final OutputReader mStdOutReader;

	protected AbstractExternalProcess() {
		mStdOutReader = new OutputLoggingReader();
	}

	/**
	 * The given reader is kept for the life of this object, and each exec call gives it the new
	 * process's stdout.
	 */
	protected AbstractExternalProcess(OutputReader stdOutReader) {
		mStdOutReader = stdOutReader;
	}

	/**
	 * 外部コマンド実行して結果を返す。
	 * @return 外部コマンドが正常終了=true / 異常終了=false
	 * @throws Exception
	 */
	public final boolean exec() throws Exception {
		// 実行コマンドを生成
		ArrayList<String> commands = new ArrayList<String>();
		makeCommandList(commands);

		// 事前ログを出力
		LogUtil.i(this, "exec " + commands);

		// エラーストリームを処理するリーダーを作成
		OutputLoggingReader errReader = new OutputLoggingReader();

		// プロセス生成
		ProcessBuilder builder = new ProcessBuilder(commands);
		// Throws IOException if the command cannot be started, so the exception leaves exec before
		// any reader thread is started.
		Process process = builder.start();

		// 標準出力/エラー出力をする
		mStdOutReader.setInputStream(process.getInputStream());
		errReader.setInputStream(process.getErrorStream());
		// Both streams are drained on their own threads, so the child process does not block on a
		// full output pipe while waitFor waits.
		new Thread(mStdOutReader).start();
		new Thread(errReader).start();

		// 処理待ち
		int result = process.waitFor();

		// ログ
		if (result != 0) {
			LogUtil.w(this, toString() + " result " + result);
		}

		// 処理結果を返す
		return result == 0;
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("Process");
		List<String> commands = new ArrayList<String>();
		makeCommandList(commands);
		for (String c : commands) {
			sb.append(" ").append(c);
		}
		return sb.toString();
	}

	/**
	 * 外部コマンド＆引数リストの生成
	 * @param commands コマンド＆引数を格納するためのリスト
	 */
	protected abstract void makeCommandList(List<String> commands);

	/**
	 * 出力ストリームを読み出すリーダーの基底クラス
	 *
	 */
	protected static abstract class OutputReader implements Runnable {
		/**
		 * Must be set through setInputStream before run is called; exec sets it just before
		 * starting the thread.
		 */
		protected InputStream inputStream = null;

		public void setInputStream(InputStream inputStream) {
			this.inputStream = inputStream;
		}
	}

	/**
	 * ログ出力/文字列保存を行うリーダー
	 *
	 */
	private static class OutputLoggingReader extends OutputReader {
		private final StringBuilder mBuff = new StringBuilder();

		public String getResult() {
			return mBuff.toString();
		}

		@Override
		public void run() {
			BufferedReader reader = null;
			try {
				reader = new BufferedReader(new InputStreamReader(inputStream));
				String line = "";
				// readLine strips the line ending, so each line is stored with "\n" added back.
				while ((line = reader.readLine()) != null) {
					// ログ出力
					LogUtil.i(this, line);

					// ログ出力文字列保存
					mBuff.append(line + "\n");
				}
			} catch (IOException e) {
				// ログ出力文字列保存
				mBuff.append(e.getMessage());
			} finally {
				if (reader != null) {
					try {
						// Closing the reader also closes the process stream under it; a close
						// failure message is appended to the buffer.
						reader.close();
					} catch (IOException e) {
						mBuff.append(e.getMessage());
					}
				}
			}
		}
	}

}

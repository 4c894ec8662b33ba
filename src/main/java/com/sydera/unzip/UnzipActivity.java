/*
 * Copies a game APK out of the assets onto external storage, unpacks numbered zip archives from
 * the assets onto the storage root, and then offers to install the APK after a countdown. onResume
 * asks for storage permission through PermissionUtils; once ispermiss is true, a background thread
 * copies the APK and then calls decompression on the UI thread. decompression checks free space
 * and starts a worker that first extracts multi-part archives, appending their parts into the
 * shared outFile, and then extracts plain archives named FILE_NAME plus a number until an open
 * fails. Workers report through the Handler: messages 3 and 4 carry progress and 2 signals
 * completion, which moves the APK and starts the countdown (5) that ends by launching the
 * installer (6). The fields progress, fileNO, assetNO and outFile are written by the worker
 * threads and read by the handler.
 */
package com.sydera.unzip;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.StatFs;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.FileProvider;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.sydera.unzip.utils.HttpCallBackInterface;
import com.sydera.unzip.utils.PermissionUtils;
import com.sydera.unzip.utils.ViewUtils;
import com.sydera.unzip.view.MyProgressBar;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/*
 * 解压分包Assets文件中的文件  
 */
public class UnzipActivity extends Activity implements
		ActivityCompat.OnRequestPermissionsResultCallback, OnClickListener {
	/**
	 * Required free space in megabytes; decompression compares it with available bytes divided by
	 * 1024 twice, so 2048 means at least 2 GiB or the activity closes.
	 */
	public static int SDSize = 2048;// 多少M空间-根据解压需求设置
	public static String apkName="aaa.apk";//游戏apk包名
	/**
	 * Prefix of the plain archives in assets, read as FILE_NAME1, FILE_NAME2 and so on until the
	 * first missing number.
	 */
	public static String FILE_NAME = "Sres";//分包元素
	/**
	 * Loop flag for the plain-archive phase: reset to true before the loop and cleared when
	 * opening or extracting an archive throws.
	 */
	public static boolean MORE=true;
	// 设置解压到的目标目录
	public static String SD_CARD_PATH = Environment.getExternalStorageDirectory().getAbsolutePath(); // 创建文件夹路径
	/**
	 * Destination of the moved APK; moveApkToGamePath and message 6 both build GAME_PATH/apkName,
	 * so the two must agree.
	 */
	public static String GAME_PATH=Environment.getExternalStorageDirectory().getAbsolutePath()+"/Android/data/Unzip/com.vector3d.uatc.ly";//游戏主程序路径

	private ImageButton back_ib;
	private MyProgressBar progressBar;
	private TextView progressBar_tv,progressBar_inds_tv,startweb_tv;
	private Button install;// 安装按钮


	/**
	 * Each prefix names a group of parts such as "10", "11", "12"; part 0 creates the target file
	 * and later parts append to it.
	 */
	private String[] mergeFileName = { "1" };// 合并子包前缀名称集合/子包名称标识（需要合并成一个文件的子包分包名称）
	/**
	 * Starts at 0 and is raised to 1 on the first extraction, so the first plain archive opened is
	 * FILE_NAME+"1".
	 */
	public int assetNO = 0;//assets目录中的文件编号（分包数-1）
	/**
	 * Number shown in the status text; message 4 raises it once per finished entry, so it counts
	 * extracted entries rather than archives.
	 */
	public int fileNO=1;
	private boolean hasMoreMergeFile = true;//判断是否还有需要合并成一个文件的子包
	/**
	 * Shared between calls of unZip_Merge: it is set only while part 0 is read, and later parts
	 * append to the same file.
	 */
	private File outFile=null;

	/**
	 * Countdown in seconds for message 5; it is lowered by one per tick at 1 s intervals.
	 */
	private int time=20;//安装按钮倒计数时长
	private boolean ispermiss = false;// 判断是否获得了界面加载所需的权限
	/**
	 * Keeps extraction to a single run, because onResume runs on every return to the foreground
	 * and is also called from the permission callback.
	 */
	private boolean unpackStarted = false;// 判断界面加载完成后获得了界面加载所需的权限来执行Asset文件的拷贝解压安装安装包/执行一次
	/**
	 * Percentage for the current file; the workers can push it past 100, and the handler wraps it
	 * down by hundreds (230 shows as 30).
	 */
	private int progress = 0;//进度条进度
 
	/**
	 * Makes the end of the countdown launch the installer at most once; it is cleared when the
	 * user taps install first.
	 */
	private boolean autoInstall=true;
 
	/**
	 * 
	 * 将拷贝到SD卡根目录的游戏apk移动到主程序路径
	 */
	private void moveApkToGamePath() {
		try{
		 File afile =new File(SD_CARD_PATH+"/"+apkName);
		 // The folder is created here so that renameTo has an existing parent directory.
		 File gameFolder=new File(GAME_PATH);
		 if(!gameFolder.exists()){  //判断文件夹是否存在,如果不存在就新建一个
		   gameFolder.mkdirs();
		  }
		 // Keeps the file name, so message 6 finds the APK at GAME_PATH/apkName.
		 afile.renameTo(new File(GAME_PATH+"/"+afile.getName()));
		}
		catch(Exception e){
			e.printStackTrace();
		}
	}
	/**
	 * Created during construction on the main thread, so handleMessage runs there and can touch
	 * views. Codes: 1 closes, 2 extraction done, 3 progress tick, 4 entry done, 5 countdown tick,
	 * 6 launch installer.
	 */
	Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:// 结束界面
				UnzipActivity.this.finish();
				break;
			case 2:// 解压完毕
				progressBar_inds_tv.setText("资源包解压完毕，请安装游戏主程序！");
				install.setVisibility(View.VISIBLE);
				try {
					moveApkToGamePath();// 移动apk到主程序安装包路径
				} catch (Exception e) {
					e.printStackTrace();
				}
				// Starts the install countdown right after the APK has been moved.
				handler.sendEmptyMessage(5);
				break;
			case 3:// 解压中
				// progress is incremented from the worker threads without bound, so it is reduced
				// into 0..100 before it is shown.
				while (progress > 100) {
					progress = progress - 100;
				}
				progressBar.setProgress(progress);
				progressBar_tv.setText(progress + "%");
				progressBar_inds_tv.setText("正在解压游戏数据包"+fileNO+"(请勿关闭程序)");
				break;
			case 4://复制完一个包
				while (progress > 100) {
					progress = progress - 100;
				}
				// Counts up before the text is set, so the label shows the number of the next
				// entry.
				fileNO++;
				progressBar.setProgress(progress);
				progressBar_tv.setText(progress + "%");
				progressBar_inds_tv.setText("正在解压游戏数据包"+fileNO+"(请勿关闭程序)");
				break;
			case 5://安装打开主程序
				if(time>0){
					time=time-1;
					install.setText("安装游戏主程序("+time+")");
					// Reschedules itself each second; starting from 20, the label reaches 0 after
					// 20 ticks.
					sendEmptyMessageDelayed(5,1000);
				}else{
					// When time has run out, this fires message 6 once, guarded by autoInstall.
					if(autoInstall){
					sendEmptyMessage(6);
					autoInstall=false;
					}
				}
				break;
			case 6://安装游戏主程序
				time=0;
				// Drops any pending tick so that the countdown stops updating the button after the
				// installer has been launched.
				handler.removeMessages(5);
				install.setText("安装游戏主程序");
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
					try{
						Intent intent = new Intent(Intent.ACTION_VIEW);
						// 通过FileProvider创建一个content类型的Uri
						File apkFile = new File(GAME_PATH+"/"+apkName); // 移动后的apk路径
						
						Uri uri = FileProvider.getUriForFile(UnzipActivity.this, "com.vector3d.uatc.ly", apkFile);
						intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
						intent.setDataAndType(uri, "application/vnd.android.package-archive");
				    	UnzipActivity.this.startActivity(intent);
					}catch(Exception e){
					e.printStackTrace();	
					}
					}else{
						 try{
							Intent intent = new Intent(Intent.ACTION_VIEW);
							File apkFile =new File(GAME_PATH+"/"+apkName);  
							// Below API 24, a plain file URI is accepted by the package installer.
							Uri uri = Uri.fromFile(apkFile);
							intent.setDataAndType(uri, "application/vnd.android.package-archive");
							UnzipActivity.this.startActivity(intent);
						}catch(Exception e){
							e.printStackTrace();
						}
					}
				
				break;
			default:
				break;
			}
		}
	};

	/*
	 * 权限授予回调
	 */
	private PermissionUtils.PermissionGrant mPermissionGrant = new PermissionUtils.PermissionGrant() {
		@Override
		public void onPermissionGranted(int requestCode) {
			// Only shows a toast for known codes; request code 7, which getSdcardPermission uses,
			// has no case here, so no toast appears for it.
			switch (requestCode) {
			case 0:
				Toast.makeText(UnzipActivity.this,
						"Result Permission Grant CODE_RECORD_AUDIO",
						Toast.LENGTH_SHORT).show();
				break;
			case 1:
				Toast.makeText(UnzipActivity.this,
						"Result Permission Grant CODE_GET_ACCOUNTS",
						Toast.LENGTH_SHORT).show();
				break;
			case 2:
				Toast.makeText(UnzipActivity.this,
						"Result Permission Grant CODE_READ_PHONE_STATE",
						Toast.LENGTH_SHORT).show();
				break;
			case 3:
				Toast.makeText(UnzipActivity.this,
						"Result Permission Grant CODE_CALL_PHONE",
						Toast.LENGTH_SHORT).show();
				break;
			case 4:
				Toast.makeText(UnzipActivity.this,
						"Result Permission Grant CODE_CAMERA",
						Toast.LENGTH_SHORT).show();
				break;
			case 5:
				Toast.makeText(UnzipActivity.this,
						"Result Permission Grant CODE_ACCESS_FINE_LOCATION",
						Toast.LENGTH_SHORT).show();
				break;
			case 6:
				Toast.makeText(UnzipActivity.this,
						"Result Permission Grant CODE_ACCESS_COARSE_LOCATION",
						Toast.LENGTH_SHORT).show();
				break;
			case 8:
				Toast.makeText(UnzipActivity.this,
						"Result Permission Grant CODE_WRITE_EXTERNAL_STORAGE",
						Toast.LENGTH_SHORT).show();
				break;
			default:
				break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);

		initView();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// ispermiss is set by the callbacks; if permission is granted later,
		// onRequestPermissionsResult sets it and calls onResume again.
		getSdcardPermission();// 获取所需权限
		if (ispermiss) {
			// 获取权限成功就执行
			try {
				if (!unpackStarted) {
					// The APK copy runs off the main thread; decompression is then posted back
					// because it shows a Toast and starts its own worker.
					new Thread() {
						@Override
						public void run() {
							parseAssToSd(apkName, SD_CARD_PATH + "/"+apkName);// 将游戏apk包从assets拷贝到指定路径
							runOnUiThread(new Runnable() {
								public void run() {
									decompression(UnzipActivity.this, SD_CARD_PATH);// 解压
								}
							});
						}
					}.start();
					// Set right after the thread starts, so a second onResume cannot begin another
					// extraction while the copy is still running.
					unpackStarted = true;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	private void initView() {
		back_ib = (ImageButton) ViewUtils.find(this, R.id.back_ib);
		progressBar = (MyProgressBar) ViewUtils.find(this, R.id.progressBar);
		progressBar_tv = (TextView) ViewUtils.find(this, R.id.progressBar_tv);
		progressBar_inds_tv = (TextView) ViewUtils.find(this,
				R.id.progressBar_inds_tv);
		startweb_tv=(TextView) ViewUtils.find(this, R.id.startweb_tv);
		startweb_tv.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
		startweb_tv.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setAction(Intent.ACTION_VIEW);
				Uri content_url = Uri
						.parse("http://site.example/gonglue/13549.html");
				intent.setData(content_url);
				startActivity(intent);
			}
		});

		install = (Button) ViewUtils.find(this, R.id.install);
		install.setOnClickListener(this);
		back_ib.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back_ib:
			finish();
			break;
		case R.id.install:
			// Both branches install immediately; clearing autoInstall while counting keeps the end
			// of the countdown from launching the installer again.
			if(time>0){
				handler.sendEmptyMessage(6);
				autoInstall=false;
			}else{
			handler.sendEmptyMessage(6);
			}
			// 安装apk 跳转界面//放到assets中的游戏apk---安装
			break;
		default:
			break;
		}
	}

	/**
	 * 解压文件
	 * 
	 * @param context
	 * @param Parent
	 */
	private void decompression(Context context, String Parent) {
		long nowSize = getSDAvailableSizeLong();// 获取SD可用内存大小
		// Integer division truncates: 2,147,483,647 bytes gives 2047 MB, which is below 2048, so a
		// toast is shown and message 1 closes the activity after 3 s.
		if (nowSize / 1024 / 1024 < UnzipActivity.SDSize) {
			Toast.makeText(context,
					"磁盘空间不足" + UnzipActivity.SDSize + "M,请先释放磁盘空间",
					Toast.LENGTH_LONG).show();
			handler.sendEmptyMessageDelayed(1, 3000);// 界面销毁结束
		} else {
			new Thread() {
				@Override
				public void run() {
					//for1循环是合并子包mergeFileName.length也就是子包名前缀集合的长度  不是子包的数量---当一个子包需要分包时，新建一个子包mergeFileName[x]
					if(assetNO==0){
						// Only on the first run, so the plain archives start at index 1 and a
						// second call does not reset the count.
						assetNO++;
						progress = 0;
					}
					for (int i = 0; i < mergeFileName.length; i++) {
						int x = 0;
						hasMoreMergeFile = true;
						// Tries parts x = 0, 1, 2…; the first part that cannot be opened, or any
						// exception from unZip_Merge, ends the group.
						while (hasMoreMergeFile) {
							InputStream in;
							ZipInputStream zipFile;
							try {
								// 从assets中打开子包
								in = getAssets().open(
										mergeFileName[i] + String.valueOf(x));
								zipFile = new ZipInputStream(in);
								// assets的文件解压到sd卡里的地址
								unZip_Merge(SD_CARD_PATH, zipFile, x);// 解压
								x++;

							} catch (Exception e) {
								// 循环终止条件  assets目录下当一个子包不存在时即遍历完毕
								hasMoreMergeFile = false;
							}
						}
					}
					// Second phase: independent archives, each extracted with overwrite.
					MORE=true;
					while(MORE){
					// 依次解压assets中的分包
					InputStream in = null;
					try {
						in = context.getAssets().open(FILE_NAME+assetNO);
						ZipInputStream zipFile = new ZipInputStream(in);
						// Raised after a successful open, before extraction, so the next pass
						// opens the next archive even if this one fails.
						assetNO++;
						progress = 0;
						unZip(Parent, zipFile);// 解压
						if (in != null) {
							try {
								in.close();
							} catch (IOException e) {
								e.printStackTrace();
								throw e;
							}
						}
					} catch (Exception e) {
						// A missing asset is the normal end of this loop; any other failure also
						// ends it.
						MORE=false;
						e.printStackTrace();
					}
					}
					// Sent whether the loop ended by a missing archive or by an error.
					handler.sendEmptyMessage(2);// 解压完成
				}
			}.start();

		}
	}

	/**
	 * 获取SD卡可用空间大小（字节）
	 * 
	 * @return
	 */
	public static long getSDAvailableSizeLong() {
		File path = Environment.getExternalStorageDirectory();
		StatFs stat = new StatFs(path.getPath());
		// getAvailableBlocks and getBlockSize return int; widening both to long before multiplying
		// keeps sizes of 2 GB and more from overflowing.
		long availableCount = stat.getAvailableBlocks();
		long blockSize = stat.getBlockSize();
		return availableCount * blockSize;
	}

	/**
	 * 
	 * 正常解压文件
	 * 
	 * @param Parent
	 * @param zipFile
	 * @throws Exception
	 */
	public void unZip(String Parent, ZipInputStream zipFile) throws Exception {
		BufferedInputStream Bin = new BufferedInputStream(zipFile);
		ZipEntry entry = null;
		try {
			while ((entry = zipFile.getNextEntry()) != null) {
				try {
					// Directory entries are skipped; the parent folders of files are created
					// instead.
					if (!entry.isDirectory()) {
						// 解压文件路径/并构建解压目录中的文件
						File outFilePath = new File(Parent, entry.getName());// 输出解压路径：如/storage/emulated/0/unZipfolder+需要分包出来的路径
						// 输出文件不存在，创建其目录
						if (outFilePath.exists())
							outFilePath.delete();
						else if (!outFilePath.getParentFile().exists()) {
							// Parents are only created when the file did not exist; an existing
							// file already has them.
							outFilePath.getParentFile().mkdirs();
						}
						FileOutputStream out = new FileOutputStream(outFilePath);
						BufferedOutputStream Bout = new BufferedOutputStream(out);
						int len = 0;
						byte[] buff = new byte[8192];
						long max = entry.getSize();
						// now counts the bytes read since the last tick. With max = 1,638,400:
						// after the first read the test 1,638,400 < 819,200 fails and now becomes
						// 16,384; after the second, 1,638,400 < 1,638,400 fails and now becomes
						// 24,576; the third read ticks, so about one tick per 24 KB (about 1.5%).
						long now = 8 * 1024;
						while (true) {// 每次读取用于写入缓存数据的大小
							if ((len = Bin.read(buff)) != -1) { // n个字节的读入
																// 该方法处理来的buff内容--按长度写入缓存】
								if (max < 100 * now) {
									now = 8 * 1024;
									progress = progress + 1;
									handler.sendEmptyMessage(3);
								} else {
									now = now + 8 * 1024;
								}
								Bout.write(buff, 0, len);
							} else {
								break;
							}
						}
						if (Bout != null) {
							// Marks the entry as done; message 4 also advances fileNO.
							progress = 100;
							handler.sendEmptyMessage(4);
							Bout.close();
						}
					}
				} catch (Exception e) {
					// A failing entry is logged and skipped; the loop goes on to the next entry.
					e.printStackTrace();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		} finally {
			// Closing Bin also closes zipFile and the asset stream beneath it.
			if (Bin != null) {
				try {
					Bin.close();
				} catch (IOException e) {
					e.printStackTrace();
					throw e;
				}
			}
			if (zipFile != null) {
				try {
					zipFile.close();
				} catch (IOException e) {
					e.printStackTrace();
					throw e;
				}
			}
		}
	}

	/**
	 * 
	 * 合并解压文件
	 * 
	 * @param Parent
	 * @param zipFile
	 * @param i
	 * @throws Exception
	 */
	public void unZip_Merge(String Parent, ZipInputStream zipFile, int i)
			throws Exception {
		BufferedInputStream Bin = new BufferedInputStream(zipFile);
		ZipEntry entry = null;
		try {
			while ((entry = zipFile.getNextEntry()) != null) {
				try {
					if (!entry.isDirectory()) {
						// 解压文件路径/并构建解压目录中的文件
						if (i == 0) {
							outFile = new File(Parent, entry.getName());
							// 输出文件不存在，创建其目录
							if (outFile.exists())
								outFile.delete();
							else if (!outFile.getParentFile().exists()) {
								outFile.getParentFile().mkdirs();
							}
						}
						// Append mode (true) is what joins the parts into a single file.
						FileOutputStream out = new FileOutputStream(outFile,
								true);
						int len = 0;
						byte[] buff = new byte[8192];
						long max = entry.getSize();
						long now = 8 * 1024;
						while (true) {// 每次读取用于写入缓存数据的大小
							if ((len = Bin.read(buff)) != -1) { // n个字节的读入
																// 该方法处理来的buff内容--按长度写入缓存】
								if (max < 100 * now) {
									now = 8 * 1024;
									// 每读取约1%的数据时增加进度
									progress = progress + 1;
									handler.sendEmptyMessage(3);
								} else {
									now = now + 8 * 1024;
								}
								out.write(buff, 0, len);
							} else {
								break;
							}
						}
						if (out != null) {
							progress = 100;
							handler.sendEmptyMessage(4);// 更新文件数量/更新当前包进度到100
							out.close();
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		} finally {
			if (Bin != null) {
				try {
					Bin.close();
				} catch (IOException e) {
					e.printStackTrace();
					throw e;
				}
			}
			if (zipFile != null) {
				try {
					zipFile.close();
				} catch (IOException e) {
					e.printStackTrace();
					throw e;
				}
			}
		}
	}

	/*
	 * 复制assets里面游戏文件到sd卡指定目录
	 */
	private void parseAssToSd(String fileName, String path) {
		InputStream is = null;
		FileOutputStream fos = null;
		try {
			is = getResources().getAssets().open(fileName);
			File file = new File(path);
			file.createNewFile(); // 新建文件
			// FileOutputStream truncates any existing file, so a repeated copy replaces the old
			// APK.
			fos = new FileOutputStream(file); // 建立一个输出流
			byte[] temp = new byte[8192];
			int i = 0;
			while ((i = is.read(temp)) > 0) {
				fos.write(temp, 0, i); // 写入字节
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				if (fos != null) {
					fos.close();
				}
				if (is != null) {
					is.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/*
	 * 获取读写权限
	 */
	public void getSdcardPermission() {
		// Request code 7; a success sets ispermiss, which onResume reads.
		PermissionUtils.requestPermission(this,
				7, mPermissionGrant,
				new HttpCallBackInterface() {
					@Override
					public void onSuccess(String message) {
						ispermiss = true;
					}

					@Override
					public void onFailure(String errorCode) {
						ispermiss = false;
					}
				});
	}

	@SuppressLint("Override")
	@Override
	public void onRequestPermissionsResult(int requestCode,
			@NonNull String[] permissions, @NonNull int[] grantResults) {
		// Forwards the system result; on success it sets the flag and calls onResume again to
		// start extraction.
		PermissionUtils.requestPermissionsResult(this, requestCode,
				permissions, grantResults, mPermissionGrant,
				new HttpCallBackInterface() {

					@Override
					public void onSuccess(String message) {
						ispermiss = true;
						onResume();
					}

					@Override
					public void onFailure(String errorCode) {
					}
				});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Asks again for permission whenever another activity returns a result.
		getSdcardPermission();
		super.onActivityResult(requestCode, resultCode, data);
	}

}

package com.brilavan.pay.vivo.agents;

import app.pay.helper.LoginTask;
import app.pay.helper.SignUtil;
import app.sdk.core.CoreManager;
import app.splash.config.SplashConfig;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Process;
import android.text.TextUtils;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.brilavan.core.common.utils.LogUtil;
import com.brilavan.core.common.utils.PrefUtil;
import com.brilavan.core.common.utils.PrefsUtil;
import com.brilavan.core.kinetic.common.param.Utils;
import com.brilavan.core.kinetic.jni.MmChnlManager;
import com.brilavan.pay.manager.AbstractPayChannel;
import com.brilavan.pay.manager.FeeInfo;
import com.brilavan.pay.manager.PayManagerImpl;
import com.brilavan.pay.manager.PayOrder;
import com.brilavan.tj.TJManager;
import com.vivo.unionsdk.open.ChannelInfoCallback;
import com.vivo.unionsdk.open.MissOrderEventHandler;
import com.vivo.unionsdk.open.OrderResultInfo;
import com.vivo.unionsdk.open.VivoAccountCallback;
import com.vivo.unionsdk.open.VivoExitCallback;
import com.vivo.unionsdk.open.VivoPayCallback;
import com.vivo.unionsdk.open.VivoPayInfo;
import com.vivo.unionsdk.open.VivoRealNameInfoCallback;
import com.vivo.unionsdk.open.VivoRoleInfo;
import com.vivo.unionsdk.open.VivoUnionSDK;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Random;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * vivo支付
 */
public class VivoAgent extends AbstractPayChannel {

	public static final String TAG = "pay-vv";
	private boolean payAfterLogin;
	public static final String PAYFILE = "feedata_vivo.xml";
	public static final int PAYTYPE = 107;
	public static final int PAYATTR = 3;

	private Boolean payInProgress = false;
	private PayOrder currentOrder = null;


	private List<String> permissionsToRequest = new ArrayList<String>();

	private boolean hasActivePay = false;

	private ScheduledExecutorService flagWatcherExecutor = Executors.newScheduledThreadPool(1);
	private boolean flagWatcherStarted = false;

	//登录任务，监听登录状态
	private LoginTask loginPoller = new LoginTask();

	private ScheduledExecutorService pollExecutor = Executors.newScheduledThreadPool(1);

	@Override
	public String getFeeInfoFileName() {
		return PAYFILE;
	}

	@Override
	public int getPayType() {
		return PAYTYPE;
	}

	@Override
	public int getPayAttribute() {
		return PAYATTR;
	}

	private static Activity currentActivity;

	@Override
	public boolean init(Context context) {
		if (isInited()) {
			return true;
		}
		mIsInited = true;
		payAfterLogin = false;

		LogUtil.debug(TAG,"agent init");

		boolean isUserAgreed = VivoSdkManager.getInstance().isUserAgreed();
		LogUtil.debug(TAG, "vivo agent isUserAgreed = " + isUserAgreed);
		if (!isUserAgreed) {
			VivoUnionSDK.onPrivacyAgreed(CoreManager.getInstance2().getContext());
		}

		// 上报channel信息
		trackChannelInfo();
		// 初始化async sdk callback
		initSdkCallbacks(CoreManager.getInstance2().getApplication());
		// 初始化登录回调
		registerAccountCallbacks();
		// 启动polling
		startLoginPolling();
		boolean ret = initFeeInfo(context);
		if (ret) {
			super.onInitFinish();
		}
		return ret;
	}

	private void openVivoGame(){
		Activity mActivity = CoreManager.getInstance2().getActivity();
		Intent intent = new Intent();
		intent.setAction(Intent.ACTION_VIEW);
		intent.setData(Uri.parse("vivogame://game.vivo.com/openjump?j_type=1&pkgName="
				+ mActivity.getPackageName() + "&t_from=Privilege_" + mActivity.getPackageName()));
		intent.putExtra("privilege_start_uri","game://fakegame.game.com");
		mActivity.startActivity(intent);
	}
	private void queryMissOrders() {
		String openId = getSavedOpenId();
		if(TextUtils.isEmpty(openId)){
			LogUtil.info(TAG,"openId is empty");
		}
		VivoUnionSDK.queryMissOrderResult(openId);
	}

	private void killProcessOnExit() {
		PayManagerImpl.getPayManager().setKillProcessCallback(new Runnable() {
			@Override
			public void run() {
				if (flagWatcherExecutor != null && !flagWatcherExecutor.isShutdown()) {
					LogUtil.debug(TAG,"pay-vivo shutdown execute");
					flagWatcherExecutor.shutdownNow();
					flagWatcherExecutor = null;
				}
				Process.killProcess(Process.myPid());
				System.exit(0);
			}
		});
	}

	private CoreManager.ResultCallback mmcResultListener = new CoreManager.ResultCallback() {

		@Override
		public void onResult(int reason) {
			LogUtil.debug(TAG,"mMmcListener onResult");
			loginPoller.setReady(true);
		}

	};

	/**
	 * 读取渠道登录开关，缺失或无效时返回-1
	 */
	private int getLoginState() {
		String loginStr = MmChnlManager.getCLogin();
		int loginOpen;
		try {
			if (!TextUtils.isEmpty(loginStr)) {
				loginOpen = Integer.parseInt(loginStr);
			} else {
				loginOpen = -1;
			}
		} catch (Exception e) {
			loginOpen = -1;
		}
		LogUtil.info(TAG, "loginOpen = " + loginOpen);
		return loginOpen;
	}

	/**
	 * 注册登录回调
	 */
	private void registerAccountCallbacks() {
		VivoUnionSDK.registerAccountCallback(CoreManager.getInstance2().getActivity(), new VivoAccountCallback() {
			@Override
			public void onVivoAccountLogin(String userName, String openid, String authtoken) {
				LogUtil.debug(TAG, "onVivoAccountLogin openId = " + openid + " isLoginSuccessPay = " + payAfterLogin);

				if(!TextUtils.isEmpty(openid) && !TextUtils.isEmpty(authtoken)){
					LogUtil.debug(TAG,"-track app_login_succ");
					TJManager.getInstance().event(CoreManager.getInstance2().getContext(),"app_login_succ");
				}

				// 查询实名制信息
				queryRealNameInfo();
				// saveUserToken
				saveOpenId(openid);

				if (payAfterLogin) {
					payAfterLogin = false;
					// 登录后弹出支付
					new VivoPayLauncher().startPay();
				}
			}

			@Override
			public void onVivoAccountLoginCancel() {
				LogUtil.info(TAG, "登录取消回调->");
			}

			@Override
			public void onVivoAccountLogout(int retCode) {
				LogUtil.info(TAG, "登录退出回调->logoutCode= " + retCode);
			}
		});
	}

	/**
	 * 尝试登录
	 */
	private boolean tryLogin() {
		int loginState = getLoginState();
		if (loginState == 1 || loginState == -1) {
			LogUtil.info(TAG, "tryLogin VivoUnionSDK.login");
			LogUtil.debug(TAG,"-track app_login_ui_pop");
			TJManager.getInstance().event(CoreManager.getInstance2().getContext(),"app_login_ui_pop");
			VivoUnionSDK.login(CoreManager.getInstance2().getActivity());
			return true;
		}
		return false;
	}

	private void initSdkCallbacks(Context context) {
		PrefUtil.init(CoreManager.getInstance2().getActivity());

		PayManagerImpl.getPayManager().setPrivilegeReadyCallback(new Runnable() {
			@Override
			public void run() {
				openVivoGame();
			}
		});
		PayManagerImpl.getPayManager().setOpenExitGameCallback(new Runnable() {
			@Override
			public void run() {
				LogUtil.debug(TAG,"exit run");
				CoreManager.getInstance2().getActivity().runOnUiThread(new Runnable() {
					@Override
					public void run() {

						/*
						* 退出功能
						* */
						int flag = VivoSdkManager.getInstance().getAuthStatus();
						LogUtil.debug(TAG,"exit flag = " + flag);
						if(flag == 1){
							PayManagerImpl.getPayManager().showExitDialog();
						}else {
							VivoUnionSDK.exit(CoreManager.getInstance2().getActivity(), new VivoExitCallback() {
								@Override
								public void onExitCancel() {
									LogUtil.debug(TAG,"exit cancel");
								}

								@Override
								public void onExitConfirm() {
									LogUtil.debug(TAG,"exit confirm");
									if (CoreManager.getInstance2().getActivity() != null){
										CoreManager.getInstance2().getActivity().finish();
									}
									PayManagerImpl.getPayManager().runExitCallback();
									System.exit(0);
								}
							});
						}
					}
				});
			}
		});

		if (VivoSdkManager.getInstance().isInitialized()) {
			try {
				VivoUnionSDK.registerMissOrderEventHandler(context, new MissOrderEventHandler() {
					@Override
					public void process(List<OrderResultInfo> orderList) {
						if (orderList != null && orderList.size() > 0) {
							List<String> transNoList = new ArrayList<>();

							for (int i = 0; i < orderList.size(); i++) {
								LogUtil.debug(TAG, "process: " + orderList.get(i).getCpOrderNumber());
								if (orderList.get(i) != null) {
									if (!TextUtils.isEmpty(orderList.get(i).getProductPrice())) {
										List<FeeInfo.FeeItem> feeItems = mFeeInfo.getFeeItems();
										for (FeeInfo.FeeItem feeItem : feeItems) {
											if (feeItem.getPrice() == Integer.parseInt(orderList.get(i).getProductPrice())) {
												if (!hasActivePay) {
													PayOrder po = new PayOrder();
													po.setPayId(feeItem.getId());
													po.setPayCode(feeItem.getCode());
													po.setPayPrice(feeItem.getPrice());
													po.setPayDesc(feeItem.getDesc());
													po.setPayResult(0);
													PayManagerImpl.getPayManager().handleInventoryFinish(po);
												} else {
													currentOrder.setPayResult(0);
													currentOrder.setReason("支付成功");
													onPayFinish(currentOrder);
												}
												// one grant per vivo order
												break;
											}
										}
									}
									transNoList.add(orderList.get(i).getTransNo());
								}
							}

							// 多订单支持
							VivoUnionSDK.reportOrderComplete(transNoList, true);
						}
					}
				});
			} catch (Throwable t) {
				LogUtil.error(TAG, "vivo pay sdk registerMissOrderEventHandler error" + t);
			}
		}
	}

	private void saveOpenId(String openId) {
		PrefsUtil.getPrefs().putString("vivo_openid", openId);
	}

	private String getSavedOpenId() {
		return PrefsUtil.getPrefs().getString("vivo_openid", "");
	}

	/**
	 * 查询实名制信息
	 */
	private void queryRealNameInfo() {
		VivoUnionSDK.getRealNameInfo(CoreManager.getInstance2().getActivity(), new VivoRealNameInfoCallback() {
			@Override
			public void onGetRealNameInfoSucc(boolean isRealName, int age) {
				LogUtil.debug(TAG, "getRealNameInfo isRealName = " + isRealName + " age = " + age);
				// 上报实名信息
				reportRealNameInfo(isRealName, age);
			}

			@Override
			public void onGetRealNameInfoFailed() {

			}
		});
	}

	/**
	 * 上报实名信息
	 */
	private void reportRealNameInfo(boolean isRealName, int age) {
		String status = "";
		String adult = "";
		if (isRealName) {
			status = "1";
		} else {
			LogUtil.debug(TAG,"-track app_realname_pop");
			TJManager.getInstance().event(CoreManager.getInstance2().getContext(),"app_realname_pop");
			status = "0";
		}
		if (age >= 18) {
			adult = "1";
		} else if (age < 18 && age > 0) {
			HashMap<String, String> hmap = new HashMap<String, String>();
			hmap.put("playable", "0");
			LogUtil.debug(TAG,"-track app_antiaddiction_pop");
			TJManager.getInstance().event(CoreManager.getInstance2().getContext(),"app_antiaddiction_pop",hmap);
			adult = "0";
		} else {
			adult = "-1";
		}

		HashMap<String, String> hmap = new HashMap<String, String>();
		hmap.put("realname", status);
		hmap.put("adult", adult);
		hmap.put("sex", "-1");
		if (age > 0) {
			hmap.put("age", String.valueOf(age));
		}

		//提交实名信息
		LogUtil.debug(TAG,"-track app_userinfo_post");
		TJManager.getInstance().event(CoreManager.getInstance2().getContext(),"app_userinfo_post", hmap);
	}

	/**
	 * 执行登录操作
	 */
	private void startLoginPolling() {
		CoreManager.getInstance2().whenMmReady(mmcResultListener);
		ScheduledFuture schedFuture = pollExecutor.scheduleWithFixedDelay(loginPoller, 0, 200, TimeUnit.MILLISECONDS);
		loginPoller.setFuture(schedFuture);
		loginPoller.setCallback(new LoginTask.Callback() {
			@Override
			public void onExecute() {
				// 登录任务执行函数
				tryLogin();
			}
		});
	}


	@Override
	public void onResume(Activity activity) {
		super.onResume(activity);
		if(++resumeCount == 1){
			new Handler().postDelayed(new Runnable(){
				public void run() {
					//在这里执行延迟同步订单
					queryMissOrders();
				}
			}, 8000);
		}
		if (payInProgress) {
			new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						Thread.sleep(1000);
						CoreManager.getInstance2().getActivity().runOnUiThread(new Runnable() {
							@Override
							public  void run(){
								if (payInProgress && currentOrder != null) {
									currentOrder.setPayResult(-2);
									onPayFinish(currentOrder);
								}
							}
						});

					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}).start();
		}
	}

	private int resumeCount = 0;


	@Override
	public void onPause(Activity activity) {
		super.onPause(activity);
		startFlagWatcher(activity);
	}

	private void startFlagWatcher(Activity activity) {

		int flag = VivoSdkManager.getInstance().getAuthStatus();
		LogUtil.debug(TAG, "isStart = " + flagWatcherStarted + "  flag = " + flag);
		if (flag == 1 && !flagWatcherStarted) {
			flagWatcherStarted = true;
			currentActivity = activity;
			if (!flagWatcherExecutor.isShutdown()) {
				flagWatcherExecutor.scheduleWithFixedDelay(new FlagWatchTask(currentActivity, flag), 0, 1500, TimeUnit.MILLISECONDS);
				killProcessOnExit();
			} else {
				trackPayFinish(false, flag);
			}
		}
	}

	private void trackChannelInfo() {
		boolean isTracked = PrefsUtil.getBoolean("key_has_channel_result", false);
		LogUtil.debug(TAG,"channel isTrack = " + isTracked);
		if (!isTracked) {
			LogUtil.debug(TAG,"-track track_channel_get");
			TJManager.getInstance().event(CoreManager.getInstance2().getContext(),"track_channel_get");
			VivoUnionSDK.getChannelInfo(new ChannelInfoCallback() {
				@Override
				public void onReadResult(String channelInfo) {
					PrefsUtil.putBoolean("key_has_channel_result", true);
					LogUtil.debug(TAG,"channel info = " + channelInfo);
					if (TextUtils.isEmpty(channelInfo)) {
						return;
					}
					LogUtil.debug(TAG,"-track track_channel_result");
					TJManager.getInstance().event(CoreManager.getInstance2().getContext(),"track_channel_result");
				}
			});
		}
	}

	private String generateCpOrderNumber() {
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmss");
		long curr = System.currentTimeMillis();
		String currStr = String.valueOf(curr);
		String number = "";
		number = number + dateFormat.format(new Date(curr));
		String currShort = currStr.substring(currStr.length() - 3, currStr.length());
		number = number + currShort;
		String random = String.format("%04d", new Random().nextInt() & 0xFFFFFFFFL).substring(0, 4);
		number = number + random;

		number = number + "_";
		number = number + Utils.get_prjid() + "";
		number = number + "_";
		number = number + Utils.get_imei();

		if (currentOrder.getUserData() != null && currentOrder.getUserData().length() > 0) {
			number = number + "_";
			number = number + currentOrder.getUserData();
		}
		return number;
	}

	private class VivoPayLauncher {
		String appId;
		String cpKey;
		String cpOrderNumber;
		String signature;

		private ProgressDialog progressDialog;

		public VivoPayLauncher() {
			appId = PayManagerImpl.getPayManager().getMetaValue("wb_vivo_app_id");
			PayManagerImpl.getPayManager().getMetaValue("wb_vivo_cp_id");
			cpKey = PayManagerImpl.getPayManager().getMetaValue("wb_vivo_cp_key");
			cpOrderNumber = generateCpOrderNumber();
			if (cpOrderNumber.length() >= 64) {
				cpOrderNumber = cpOrderNumber.substring(0, 60);
			}
			String amountStr = formatAmount(currentOrder.getPayPrice());
			double amount = Double.parseDouble(amountStr);
			String price = "" + currentOrder.getPayPrice();
			String productName = currentOrder.getPayDesc();
			String productDesc = currentOrder.getPayDesc();
			signature = null;
		}

		private String formatAmount(int amount) {
			if (amount > 0 && amount < 10) {
				return "0.0" + amount;
			} else if (amount >= 10 && amount < 100) {
				return "0." + amount;
			} else if (amount >= 100) {
				int yuan = amount / 100;
				int jiao = (amount % 100) / 10;
				int feng = amount % 10;
				return "" + yuan + "." + jiao + feng;
			}
			return "0";
		}

		public void startPay() {
			String userToken = getSavedOpenId();
			LogUtil.info(TAG,"openId=" + userToken);
			if (TextUtils.isEmpty(userToken)) {// 尚未获取调到登录界面去
				LogUtil.info(TAG, "startPay VivoUnionSDK.login");
				payAfterLogin = true;
				LogUtil.debug(TAG,"-track app_login_ui_pop");
				TJManager.getInstance().event(CoreManager.getInstance2().getContext(),"app_login_ui_pop");
				VivoUnionSDK.login(CoreManager.getInstance2().getActivity());
				return;
			} else {
				progressDialog = ProgressDialog.show(CoreManager.getInstance2().getContext(), "提示", "正在获取预支付订单...");
			}

			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					if (progressDialog != null) {
						progressDialog.dismiss();
					}

					String userToken = getSavedOpenId();
					HashMap<String, String> signParams = new HashMap<String, String>();
					signParams.put("appId", appId);
					signParams.put("cpOrderNumber", cpOrderNumber);
					signParams.put("orderAmount", currentOrder.getPayPrice() + "");
					signParams.put("productDesc", currentOrder.getPayDesc());
					signParams.put("productName", currentOrder.getPayDesc());
					signParams.put("notifyUrl", "https://pay-callback.example/vivo/pay/v2/callback");
					JSONObject object = new JSONObject();
					try {
						object.put("appid", Utils.get_appid());
						object.put("package", Utils.get_package_name());
						object.put("orderid", currentOrder.getTradeId());
					} catch (JSONException e) {
						e.printStackTrace();
					}

					signParams.put("extInfo", object.toString());

					// 签名
					signature = SignUtil.getSign(signParams, cpKey);

					// 此接口不会直接进行支付, 生成支付参数
					VivoPayInfo.Builder builder = new VivoPayInfo.Builder();
					builder.setProductName(currentOrder.getPayDesc())
							.setProductDesc(currentOrder.getPayDesc())
							.setCpOrderNo(cpOrderNumber)
							.setNotifyUrl("https://pay-callback.example/vivo/pay/v2/callback")
							.setOrderAmount(currentOrder.getPayPrice() + "")
							.setVivoSignature(signature)
							.setAppId(appId)
							.setExtInfo(object.toString())
							.setExtUid(userToken);
					VivoPayInfo payInfo = builder.build();
					LogUtil.error(TAG, payInfo.toMapParams().toString());
					VivoUnionSDK.payV2(CoreManager.getInstance2().getActivity(), payInfo, payCallback);
				}
			}, 500);
		}
	}

	private VivoPayCallback payCallback = new VivoPayCallback() {
		/**
		 * CallbackCode = 0 支付成功;<br/>
		 * CallbackCode = -1 表示取消支付;<br/>
		 * CallbackCode = -100 查询补单<br/>
		 * 其他 支付失败<br/>
		 */
		@Override
		public void onVivoPayResult(int resultCode, OrderResultInfo orderResultInfo) {
			LogUtil.debug(TAG, "CpOrderNumber: " + orderResultInfo.getCpOrderNumber() + " code = " + resultCode);
			if (resultCode == 0) {
				currentOrder.setPayResult(0);
				currentOrder.setReason("支付成功");

				List<String> transNoList = new ArrayList<>();
				transNoList.add(orderResultInfo.getTransNo());
				// 多订单支持
				VivoUnionSDK.reportOrderComplete(transNoList, true);
			} else if (resultCode == -1) {
				LogUtil.debug(TAG, "取消支付 -- price:" + (orderResultInfo != null ? orderResultInfo.getProductPrice() : "orderResultInfo为空"));
				currentOrder.setPayResult(2);
				currentOrder.setReason("支付取消");
			} else if (resultCode == -100) {
				queryMissOrders();
				return;
			} else {
				LogUtil.debug(TAG, "支付失败回调 -- price:" + (orderResultInfo != null ? orderResultInfo.getProductPrice() : "orderResultInfo为空"));
				currentOrder.setPayResult(1);
				currentOrder.setReason("支付失败");
			}
			onPayFinish(currentOrder);
		}
	};

	@Override
	public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
		LogUtil.debug(TAG, "支付 -- onActivityResult");
		if (requestCode == 10086) {
			Bundle payInfo = data.getBundleExtra("pay_info");

			String transNO = payInfo.getString("transNo");
			boolean pay_result = payInfo.getBoolean("pay_result");
			String result_code = payInfo.getString("result_code");
			String pay_msg = payInfo.getString("pay_msg");
			if (pay_result) {
				currentOrder.setPayResult(0);
				currentOrder.setReason("支付成功");
				onPayFinish(currentOrder);
				LogUtil.debug(TAG, "支付成功 -- trans_no:" + transNO);
			} else {
				if ("6001".equals(result_code)) {
					LogUtil.debug(TAG, "取消支付 -- trans_no:" + transNO);
					currentOrder.setPayResult(2);
					currentOrder.setReason("支付取消");
				} else {
					LogUtil.debug(TAG, "支付失败 -- trans_no:" + transNO);
					currentOrder.setPayResult(1);
					currentOrder.setReason("支付失败");
				}
				onPayFinish(currentOrder);
			}
		}
	}

	@Override
	public void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		if (intent != null && "com.vivo.game".equals(intent.getStringExtra("fromPackage"))) {
			PayManagerImpl.getPayManager().runVivoPrivilegeCallback();
		}
	}

	@Override
	public void pay(Activity activity, PayOrder order) {
		// 支付之前检查支付需要的权限
		requestPermissions();

		payInProgress = true;

		if (!isInited()) {
			order.setPayResult(-2);
			onPayFinish(order);
			return;
		}
		FeeInfo.FeeItem feeItem = mFeeInfo.findFeeItem(order.getPayId(), order.getPayPrice());
		if (feeItem != null) {
			String payCode = feeItem.getCode();
			String payDesc = feeItem.getDesc();
			order.setPayCode(payCode);
			order.setPayDesc(payDesc);
			currentOrder = order;
			// 启动支付
			new VivoPayLauncher().startPay();
		} else {
			order.setPayResult(-3);
			onPayFinish(order);
		}
	}

	@Override
	public void onPayFinish(PayOrder order) {
		payInProgress = false;
		payAfterLogin = false;
		super.onPayFinish(order);
	}

	@Override
	public void reportUserGameInfo(String roleId, String roleName, int roleLevel, String zoneId, String zoneName,
								   String partyName, int roleCTime, int type, String extraData) {
		VivoRoleInfo vivoRoleInfo = new VivoRoleInfo(roleId, roleLevel + "", roleName, "", "");
		VivoUnionSDK.reportRoleInfo(vivoRoleInfo);
	}

	private static void trackPayFinish(Boolean isPaySucc, Integer flag) {
		HashMap<String, String> hmap = new HashMap<String, String>();
		if (isPaySucc != null) {
			if (isPaySucc) {
				hmap.put("val", "1");
			} else {
				hmap.put("val", "0");
			}
		}
		if (flag != null) {
			hmap.put("flag", flag + "");
		}
		hmap.put("pid", Utils.get_prjid());
		TJManager.getInstance().event(CoreManager.getInstance2().getContext(), "s_via_finish", hmap);
	}

	private static class FlagWatchTask implements Runnable {

		private Activity activity;
		private int flag;

		public FlagWatchTask(Activity activity, int flag) {
			this.activity = activity;
			this.flag = flag;
		}

		@Override
		public void run() {
			try {
				LogUtil.debug(TAG, "VivoRunnable looper");

				checkUnionActivity();
			} catch (Exception e) {
				LogUtil.debug(TAG, "Exception  e =" + e.getMessage());
				checkUnionActivity();
			}
		}

		private void checkUnionActivity() {
			ActivityManager activityManager = (ActivityManager)activity.getSystemService(Context.ACTIVITY_SERVICE);
			List<ActivityManager.AppTask> taskList = null;
			if (Build.VERSION.SDK_INT >= 21) {
				taskList = activityManager.getAppTasks();
			}
			if (taskList != null) {
				for (ActivityManager.AppTask appTask : taskList) {
					ActivityManager.RecentTaskInfo taskInfo = null;
					if (Build.VERSION.SDK_INT >= 21) {
						taskInfo = appTask.getTaskInfo();
					}

					if (Build.VERSION.SDK_INT >= 23) {
						if (taskInfo != null) {
							ComponentName topActivity = taskInfo.topActivity;
							if (topActivity != null
									&& "com.vivo.sdkplugin.core.compunctions.activity.UnionActivity".equals(topActivity.getClassName())) {
								LogUtil.debug(TAG, "displa vivo unionactivty = " + taskInfo.topActivity.getClassName());
								VivoAgent.trackPayFinish(true, flag);
								//relaunch
								relaunchMainActivity(currentActivity);
							}
						}

					}
				}
			}
		}
	}


	private static void relaunchMainActivity(Activity activity) {
		try {
			LogUtil.debug(TAG, "topActivity: jump");
			Class<?> clazz = Class.forName(SplashConfig.getInstance().getGameOpenActivity());
			Intent intent = new Intent(activity, clazz);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
			activity.startActivity(intent);
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		}
	}

	private void requestPermissions() {
		if (Build.VERSION.SDK_INT  < Build.VERSION_CODES.M) {
			return;
		}
		permissionsToRequest.clear();
		if (ContextCompat.checkSelfPermission(CoreManager.getInstance2().getActivity(), Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
			permissionsToRequest.add(Manifest.permission.READ_PHONE_STATE);
		}
		if (ContextCompat.checkSelfPermission(CoreManager.getInstance2().getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			permissionsToRequest.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		}
		if (permissionsToRequest.size() > 0) {
			String[] permissions = new String[permissionsToRequest.size()];
			permissionsToRequest.toArray(permissions);
			ActivityCompat.requestPermissions(CoreManager.getInstance2().getActivity(), permissions, 100);
		}
	}
}

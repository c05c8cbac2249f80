/*
 * Performs a mobile-commerce payment over HTTP for an app that already holds a valid registration.
 * run() signs the payment fields with an MD5 built over them plus the mcommerce key, and posts
 * them as query parameters to /api3/Pay/MCommerce. The result is judged by the HTTP code, the
 * transport flag and the server body. Success moves the runner to SMS_AOC, and failure records
 * FAILED with API_BAD_RESPONSE. In both cases JOB_FINISHED is sent before a PayEvent reports the
 * outcome.
 */
package com.belvaren.monetize.handlers.mc;

import com.belvaren.monetize.base64.Base64;
import com.belvaren.monetize.base64.Md5;
import com.belvaren.monetize.core.Handler;
import com.belvaren.monetize.core.HandlerState;
import com.belvaren.monetize.core.HandlerType;
import com.belvaren.monetize.core.Monetize;
import com.belvaren.monetize.core.PaymentMethod;
import com.belvaren.monetize.core.PaymentState;
import com.belvaren.monetize.core.PaymentStateDetails;
import com.belvaren.monetize.entity.args.PayMethodArgsWrapper;
import com.belvaren.monetize.entity.registration.AppRegistration;
import com.belvaren.monetize.entity.result.BaseServerResult;
import com.belvaren.monetize.httpclient.HttpRequest;
import com.belvaren.monetize.httpclient.HttpRequestOptions;
import com.belvaren.monetize.httpclient.HttpRequestResult;
import com.belvaren.monetize.httpclient.MSDKRequest;
import com.belvaren.monetize.httpevents.PayEvent;
import com.belvaren.monetize.util.ServiceUtils;
import com.belvaren.monetize.util.Utils;

import java.util.List;

public class McHttpHandler extends Handler {
	@Override
	public HandlerType getHandlerType() {
		return HandlerType.MC_HTTP;
	}

	@Override
	public void run() {
		ServiceUtils utils = new ServiceUtils(getContext());

		// McSwitchHttpOrSmsOrError routes here only when the app is registered and its cached
		// registration is valid; these checks enforce that, with the registration's text as the
		// message.
		Utils.require(AppRegistration.isRegistered(getContext()));
		Utils.require(AppRegistration.getInstanceCache(getContext()).isValid(),
		  AppRegistration.getInstanceCache(getContext()).toString());

		AppRegistration reg = AppRegistration.getInstanceCache(getContext());
		PayMethodArgsWrapper payArgs = getPayArguments();

		// signature checked by the server
		String md5 = new Md5.Builder()
		  .append(reg.getPhoneNumber())
		  .append(getTransactionId())
		  .append(utils.getIMEI())
		  .append(utils.getPrimaryAccountName(""))
		  .append(utils.getPromotionId().toString())
		  .append(getPayArguments().getAmount().toString())
		  .append(payArgs.getCurrency())
		  .append(payArgs.getMetaInfo())
		  .append("false")
		  .append(utils.getMcommerceKey())
		  .build()
		  .toString();

		// Query values mirror the signed fields: debug is the same literal false, metaInfo is
		// signed raw but sent Base64-encoded (empty when null), and account is read with "" for
		// the signature but with null here; tariffGroupId is null unless the arguments are of
		// tariff-group type.
		List<HttpRequestOptions.QueryParam> queries = new HttpRequestOptions.QueryBuilder()
		  .query("msisdn", reg.getPhoneNumber())
		  .query("eventId", getTransactionId())
		  .query(
		    "metaInfo", getPayArguments().getMetaInfo() != null ?
		    Base64.encode(getPayArguments().getMetaInfo().getBytes()) :
		    ""
		  )
		  .query("imei", utils.getIMEI())
		  .query("debug", "false")
		  .query("promotionId", utils.getPromotionId().toString())
		  .query("price", getPayArguments().getAmount().toString())
		  .query("currency", getPayArguments().getCurrency())
		  .query("buildVer", utils.getAppVersion())
		  .query("osVer", utils.getOsVersion())
		  .query("model", utils.getPhoneModel())
		  .query("manufacturer", utils.getManufacturer())
		  .query("ver", Monetize.LIB_VERSION.toString())
		  .query("mcc", utils.getBestMcc())
		  .query("mnc", utils.getBestMnc())
		  .query("account", utils.getPrimaryAccountName(null))
		  .query("tariffGroupId", payArgs.isTypeTariffGroup() ? payArgs.getTariffGroupName() : null)
		  .query("md5", md5)
		  .build();

		HttpRequestOptions options =
		  MSDKRequest.post("/api3/Pay/MCommerce", queries, getContext())
			.path("/api3/Pay/MCommerce")
			.queries(queries)
			.build();

		HttpRequestResult result = new HttpRequest(getContext(), options).get();

		// All three must hold: a 200 or 204 code, a successful transport flag, and a body that
		// BaseServerResult reports as success; a 200 whose body reports failure takes the error
		// branch.
		if ((result.httpCode == 200 || result.httpCode == 204)
		  && result.isSuccess
		  && BaseServerResult.newInstance(result.answer).isSuccess()
		  ) {

			// The runner gets its next handler and JOB_FINISHED before the PayEvent is started.
			setNextHandlerType(HandlerType.SMS_AOC);
			sendEventToRunner(HandlerState.JOB_FINISHED);

			// Reports success with no SMS number or text, because this payment went over HTTP, and
			// puts the raw server answer in the last field.
			new PayEvent(getContext(),
			  true,
			  PaymentMethod.MCOMMERCE,
			  getPayArguments().getTariffGroupName(),
			  getPayArguments().getScenarios(),
			  getTransactionId(),
			  null, // sms number
			  payArgs.getMetaInfo() != null ?
				Base64.encode(payArgs.getMetaInfo().getBytes()) : "",
			  null, // sms text
			  getPayArguments().getAmount(),
			  getPayArguments().getCurrency(),
			  false,
				"HTTP response: " + result.answer).start();
		}
		else {
			setErrorHandlerType(getPaymentMethod(), PaymentState.FAILED, PaymentStateDetails.API_BAD_RESPONSE);
			sendEventToRunner(HandlerState.JOB_FINISHED);

			// The failure report carries the same payment fields, but a fixed error text instead
			// of the server answer.
			new PayEvent(getContext(),

			  false,
			  PaymentMethod.MCOMMERCE,
			  getPayArguments().getTariffGroupName(),
			  getPayArguments().getScenarios(),
			  getTransactionId(),
			  null, // sms number
			  payArgs.getMetaInfo() != null ? Base64.encode(payArgs.getMetaInfo().getBytes()) : "",
			  null, // sms text
			  getPayArguments().getAmount(),
			  getPayArguments().getCurrency(),
			  false,
			  "HTTP response: error"
			).start();
		} // else
	}

	private double centsToRubles(double cents) {
		return cents / 100;
	}

	private Double roundDoubleToHundreds(double number) {
		return (Math.round((number * 100))) / 100.0;
	}
}

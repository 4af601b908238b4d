/*
 * Part of the stand-in for the bank's servers (stubs/server, not the bank's code): the web pages
 * it serves - the apply-mortgage page of the bank-012 flavour (main17/index.jsp), whose buttons send the
 * JS-bridge requests ApplyNowAction handles (apps.callbackapps?actionName=...&param=...) and whose
 * page functions show what the app answers; the VSS upload it accepts; the page behind a shared
 * property's QR code; and the text pages of data/pages.json.
 */
package bankstub;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

final class ApplyPage {

	private ApplyPage() {
	}

	/** The calculator figures ApplyNowBOCActivity may append to the page address. */
	private static final List<String> FIGURES = Arrays.asList("lnAmt", "instalmtNo", "colatValC1", "planAcqPrptyAdressC1",
			"repymtFreq", "valNumC1", "valDtC1", "prptyAgeC1");
	private static final List<String> APPLICANT_FIGURES = Arrays.asList("mmIncmA", "frMmIncmA", "mOtsndBalA", "mmMXpenA",
			"totMmCrPymtA", "uOtsndBalA", "sOtsndBalA", "dobA");

	private static String label(String lang, String en, String tw, String cn) {
		return "TW".equals(lang) ? tw : "CN".equals(lang) ? cn : en;
	}

	static Resp applyPage(Req req) {
		String lang = req.param("lang");
		String token = "VSS" + BankStubServer.sequence.incrementAndGet() + Long.toString(System.identityHashCode(req), 36);
		BankStubServer.vssTokens.add(token);

		StringBuilder figures = new StringBuilder();
		double income = 0;
		for (int n = 1; n <= 5; n++) {
			for (String f : APPLICANT_FIGURES) {
				if (!req.param(f + n).isEmpty()) {
					figures.append("<tr><td>").append(f).append(n).append("</td><td>").append(esc(req.param(f + n))).append("</td></tr>");
				}
			}
			income += number(req.param("mmIncmA" + n)) + number(req.param("frMmIncmA" + n));
		}
		for (String f : FIGURES) {
			if (!req.param(f).isEmpty()) {
				figures.append("<tr><td>").append(f).append("</td><td>").append(esc(req.param(f))).append("</td></tr>");
			}
		}
		if (figures.length() > 0) {
			figures.append("<tr><td>").append(label(lang, "Total monthly income", "每月總收入", "每月总收入"))
					.append("</td><td id=\"income\">").append(String.format("%,.0f", income)).append("</td></tr>");
		}

		String html = "<!DOCTYPE html><html><head><meta charset=\"utf-8\">"
				+ "<meta name=\"viewport\" content=\"width=device-width, initial-scale=1\">"
				+ "<title>" + label(lang, "Apply for a mortgage", "申請按揭", "申请按揭") + "</title>"
				+ "<style>body{font-family:sans-serif;margin:12px}button{margin:3px;padding:8px}"
				+ "#log{white-space:pre-wrap;font-size:12px;background:#f4f4f4;padding:6px}img{max-width:96px;margin:2px}</style>"
				+ "</head><body>"
				+ "<h2>" + label(lang, "Apply for a mortgage", "申請按揭", "申请按揭") + "</h2>"
				+ "<p>bank " + esc(req.param("bankId")) + " &middot; " + esc(req.param("bundleId")) + "</p>"
				+ (figures.length() > 0 ? "<h3>" + label(lang, "Figures from the calculator", "計算機資料", "计算器资料") + "</h3><table id=\"figures\">" + figures + "</table>" : "")
				+ "<h3>" + label(lang, "Documents", "文件", "文件") + "</h3>"
				+ "<button id=\"camera\" onclick=\"pick('camera')\">" + label(lang, "Take a photo", "拍照", "拍照") + "</button>"
				+ "<button id=\"photo\" onclick=\"pick('photo')\">" + label(lang, "Choose a photo", "選擇相片", "选择相片") + "</button>"
				+ "<button id=\"pdf\" onclick=\"pick('other')\">" + label(lang, "Choose a PDF", "選擇PDF", "选择PDF") + "</button>"
				+ "<div id=\"files\"></div>"
				+ "<button id=\"upload\" onclick=\"upload()\">" + label(lang, "Upload", "上載", "上载") + "</button>"
				+ "<button id=\"big\" onclick=\"big()\">" + label(lang, "View the last file", "檢視最後文件", "查看最后文件") + "</button>"
				+ "<button id=\"delete\" onclick=\"del()\">" + label(lang, "Delete the last file", "刪除最後文件", "删除最后文件") + "</button>"
				+ "<h3>" + label(lang, "Other", "其他", "其他") + "</h3>"
				+ "<button id=\"save\" onclick=\"bridge('cacheToLocal',{token:TOKEN,dataType:'applyForm',cacheData:JSON.stringify({income:'" + String.format("%.0f", income) + "',savedAt:new Date().toISOString()})})\">"
				+ label(lang, "Save the form", "儲存表格", "储存表格") + "</button>"
				+ "<button id=\"load\" onclick=\"bridge('getLocalCache',{token:TOKEN,dataType:'applyForm'})\">" + label(lang, "Load the form", "讀取表格", "读取表格") + "</button>"
				+ "<button id=\"share\" onclick=\"share()\">" + label(lang, "Save the record as a picture", "儲存記錄為圖片", "储存记录为图片") + "</button>"
				+ "<button id=\"overlayOn\" onclick=\"bridge('showOverlayFullScreen',{isShowed:'true'})\">" + label(lang, "Overlay on", "顯示覆蓋層", "显示覆盖层") + "</button>"
				+ "<button id=\"overlayOff\" onclick=\"bridge('showOverlayFullScreen',{isShowed:'false'})\">" + label(lang, "Overlay off", "關閉覆蓋層", "关闭覆盖层") + "</button>"
				+ "<button id=\"dial\" onclick=\"bridge('isSupportDial',{token:TOKEN})\">" + label(lang, "Can this device call us?", "此裝置可致電嗎？", "此设备可致电吗？") + "</button>"
				+ "<button id=\"appointment\" onclick=\"bridge('startAppointment',{token:TOKEN})\">" + label(lang, "Book an appointment", "預約", "预约") + "</button>"
				+ "<button id=\"close\" onclick=\"bridge('closePage',{})\">" + label(lang, "Close", "關閉", "关闭") + "</button>"
				+ "<h3>" + label(lang, "Answers from the app", "程式回覆", "程序回复") + "</h3><div id=\"toast\"></div><div id=\"log\"></div>"
				+ "<script>\n"
				+ "var TOKEN='" + token + "', VSS_TOKEN='" + token + "', files=[];\n"
				+ "function log(s){document.getElementById('log').textContent+=s+'\\n';}\n"
				+ "function bridge(action,param){log('> '+action+' '+JSON.stringify(param));"
				+ "location.href='apps.callbackapps?actionName='+action+'&param='+encodeURIComponent(JSON.stringify(param));}\n"
				+ "function pick(type){bridge('selectFile',{sourceType:type,fileMaxSize:'2097152',compressWidth:'1280',compressHeight:'1280',"
				+ "thumbnailWidth:'120',thumbnailHeight:'120',fileSupportType:'jpg,png,pdf',imageName:'doc'+files.length,imageFormat:'jpg',"
				+ "fileParentIndex:String(files.length),uploadItemId:'item'+files.length,reupload:'N'});}\n"
				+ "function last(){return files.length?files[files.length-1]:null;}\n"
				+ "function upload(){bridge('uploadFiles',{imageList:files.map(function(f){return {appFileId:f.appFileId,fileName:f.appFileId,vssToken:VSS_TOKEN};})});}\n"
				+ "function big(){var f=last();if(f)bridge('getBigImage',{appFileId:f.appFileId,fileParentIndex:f.fileParentIndex,imageFileName:f.appFileId});}\n"
				+ "function del(){var f=last();if(f)bridge('deleteFile',{appFileId:f.appFileId,fileParentIndex:f.fileParentIndex,overlayOperate:'N'});}\n"
				+ "function share(){bridge('shareTransRecord',{data:{prompt:'" + label(lang, "Application record", "申請記錄", "申请记录") + "',"
				+ "transinfo:[{key:'" + label(lang, "Total monthly income", "每月總收入", "每月总收入") + "',value:'" + String.format("%,.0f", income) + "'}]},"
				+ "language:'" + esc(lang) + "',shareType:'local',token:TOKEN});}\n"
				+ "function show(name,o){log('< '+name+' '+JSON.stringify(o));}\n"
				+ "function returnSelectMortgageFile(o){show('returnSelectMortgageFile',o);if(o.state==='00'){files.push(o);"
				+ "var i=document.createElement('img');i.src='data:image/jpeg;base64,'+o.thumbnailImageData;i.id=o.appFileId;"
				+ "document.getElementById('files').appendChild(i);}}\n"
				+ "function returnUploadFilesResult(o){show('returnUploadFilesResult',o);(o.imageList||[]).forEach(function(f){"
				+ "log('  '+f.fileName+': '+f.resultCode+' '+decodeURIComponent((f.vssResult||'').replace(/\\+/g,' ')));});}\n"
				+ "function returnGetBigImageResult(o){show('returnGetBigImageResult',{state:o.state,appFileId:o.appFileId});"
				+ "var i=document.createElement('img');i.src='data:image/jpeg;base64,'+o.imageData;document.getElementById('files').appendChild(i);}\n"
				+ "function returnDeleteFileResult(o){show('returnDeleteFileResult',o);if(o.state==='00'){files=files.filter(function(f){return f.appFileId!==o.appFileId;});"
				+ "var i=document.getElementById(o.appFileId);if(i)i.remove();}}\n"
				+ "function returnLocalCache(o){show('returnLocalCache',o);}\n"
				+ "function returnCacheResult(o){show('returnCacheResult',o);}\n"
				+ "function returnIsSupportDial(o){show('returnIsSupportDial',o);}\n"
				+ "function showSuccessToast(s){document.getElementById('toast').textContent=s;show('showSuccessToast',s);}\n"
				+ "function showFailToast(s){document.getElementById('toast').textContent=s;show('showFailToast',s);}\n"
				+ "function exitApp(){show('exitApp','');if(confirm('" + label(lang, "Leave the application?", "離開申請？", "离开申请？") + "'))bridge('closePage',{});}\n"
				+ "</script></body></html>";
		return Resp.html(html);
	}

	/** The VSS upload: multipart Token and File; the result is JSON inside the HTML body. */
	static Resp vssUpload(Req req) {
		String token = req.param("Token");
		byte[] file = req.files.get("File");
		String result;
		Map<String, String> stored = req.record();
		if (file == null || file.length == 0) {
			result = Json.write(Json.obj("resultCode", "99", "message", "no file"));
		} else if (!BankStubServer.vssTokens.contains(token)) {
			result = Json.write(Json.obj("resultCode", "98", "message", "invalid token"));
		} else {
			String fileId = "VSSF" + String.format("%06d", BankStubServer.sequence.incrementAndGet());
			stored.put("fileId", fileId);
			result = Json.write(Json.obj("resultCode", "00", "fileId", fileId, "fileName", req.fileNames.get("File"), "fileSize", String.valueOf(file.length)));
		}
		stored.put("result", result);
		BankStubServer.store("uploads").add(stored);
		return Resp.html("<html><head><title>VSS</title></head><body>" + result + "</body></html>");
	}

	/** The page a shared property's QR code leads to. */
	static Resp sharePage(Map<String, String> share) {
		if (share == null) {
			return null;
		}
		StringBuilder rows = new StringBuilder();
		for (String k : Arrays.asList("address", "area", "district", "estate", "building", "block", "floor", "room")) {
			if (share.get(k) != null && !share.get(k).isEmpty()) {
				rows.append("<tr><td>").append(k).append("</td><td>").append(esc(share.get(k))).append("</td></tr>");
			}
		}
		return Resp.html("<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + esc(share.get("address"))
				+ "</title></head><body><h2>" + esc(share.get("address")) + "</h2><table>" + rows + "</table></body></html>");
	}

	/** A text page of data/pages.json: name_lang.html. */
	static Resp textPage(Map<String, Object> pages, String file) {
		if (!file.endsWith(".html")) {
			return null;
		}
		String stem = file.substring(0, file.length() - 5);
		for (String lang : Arrays.asList("en", "zh_TW", "zh_CN")) {
			if (stem.endsWith("_" + lang) && pages.get(stem.substring(0, stem.length() - lang.length() - 1)) != null) {
				Map<String, Object> page = Json.map(pages.get(stem.substring(0, stem.length() - lang.length() - 1)));
				String title = Json.str(Json.map(page.get("title")), lang);
				return Resp.html("<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + esc(title) + "</title></head><body><h2>"
						+ esc(title) + "</h2>" + Json.str(Json.map(page.get("body")), lang) + "</body></html>");
			}
		}
		return null;
	}

	static String esc(String s) {
		return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&#39;");
	}

	private static double number(String s) {
		try {
			return Double.parseDouble(s.replace(",", ""));
		} catch (NumberFormatException e) {
			return 0;
		}
	}
}

/*
 * Maps a download status code to the text that DownloadManager.onProgress shows as a toast. Codes
 * 192 and 193 give an empty string, which onProgress treats as nothing to show, and any code not
 * listed gets a general network message.
 */
package cn.sy233;

public class ErrorMessages {
    public static String getMessage(int status) {
        final String error;
        switch (status) {
            case 189:
                error = "写入文件时空间不足";
                break;
            case 190:
                error = "写入目的地文件时，外部sdcard未挂载";
                break;
            case 491:
                error = "下载失败";
                break;
            case 493:
                error = "文件校验失败";
                break;
            case 498:
                error = "空间不足";
                break;
            case 496:
                error = "网络错误";
                break;
            case 492:
                error = "写入文件失败";
                break;
            case 192:
            case 193:
                error = "";
                break;
            default:
                error = "网络不稳定";
                break;
        }
        return error;
    }
}

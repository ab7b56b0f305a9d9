package app.download;

/**
 * base download exception for downloading
 */
public class DownloadException extends Throwable{

}

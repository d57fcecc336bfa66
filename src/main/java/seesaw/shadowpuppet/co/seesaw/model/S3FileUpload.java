/*
 * Tracks one file upload. The id and total size are fixed at construction, while progress and
 * status stay mutable through setters. It implements Serializable, and no field is transient, so
 * all of them go into Java serialization.
 */
package seesaw.shadowpuppet.co.seesaw.model;

import java.io.Serializable;

public class S3FileUpload implements Serializable {

  private long mFileSizeInBytes;
  private String mS3Id;
  private int mUploadProgressInBytes;
  private String mUploadStatus;

  /**
   * Not set by the constructor, so every new upload starts on canvas until setIsOnCanvas(false) is
   * called.
   */
  private boolean mIsOnCanvas = true;

  public S3FileUpload(String status, String id, long fileSizeInBytes, int progressInBytes) {
    mUploadStatus = status;
    mS3Id = id;
    mFileSizeInBytes = fileSizeInBytes;
    mUploadProgressInBytes = progressInBytes;
  }

  public long getFileSizeInBytes() {
    return mFileSizeInBytes;
  }

  public String getS3Id() {
    return mS3Id;
  }

  public int getUploadProgressInBytes() {
    return mUploadProgressInBytes;
  }

  public String getUploadStatus() {
    return mUploadStatus;
  }

  public boolean isOnCanvas() {
    return mIsOnCanvas;
  }

  public void setIsOnCanvas(boolean isOnCanvas) {
    mIsOnCanvas = isOnCanvas;
  }

  public void setUploadProgressInBytes(int bytes) {
    mUploadProgressInBytes = bytes;
  }

  public void setUploadStatus(String status) {
    mUploadStatus = status;
  }
}

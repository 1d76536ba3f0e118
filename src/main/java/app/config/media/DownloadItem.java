package app.config.media;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A file to download (an Intent extra of the download service) and its progress; the text fields
 * are empty, not null, unless set.
 */
public class DownloadItem implements Parcelable {
    public String id = "";
    public String link = "";
    public String fileName = "";
    public String url = "";
    public int progress;
    public int totalMb;
    public int downloadedMb;
    public String album = "";
    public String genre = "";
    public String artist = "";
    public String year = "";
    public String track = "";

    public DownloadItem() {
    }

    /**
     * Must read in writeToParcel's order: the nine strings as one array, then progress, totalMb,
     * downloadedMb. A change to one side needs the same change on the other.
     */
    public DownloadItem(Parcel in) {
        String[] text = in.createStringArray();
        id = text[0];
        link = text[1];
        fileName = text[2];
        url = text[3];
        album = text[4];
        genre = text[5];
        artist = text[6];
        year = text[7];
        track = text[8];
        progress = in.readInt();
        totalMb = in.readInt();
        downloadedMb = in.readInt();
    }

    public String getUrl() {
        return url;
    }

    public void setProgress(int progress) {
        this.progress = progress;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // Array index is the contract with the constructor: a new text field goes into both at the
        // same position.
        out.writeStringArray(new String[] {id, link, fileName, url, album, genre, artist, year, track});
        out.writeInt(progress);
        out.writeInt(totalMb);
        out.writeInt(downloadedMb);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<DownloadItem> CREATOR = new Creator<DownloadItem>() {
        @Override
        public DownloadItem createFromParcel(Parcel in) {
            return new DownloadItem(in);
        }

        @Override
        public DownloadItem[] newArray(int size) {
            return new DownloadItem[size];
        }
    };
}

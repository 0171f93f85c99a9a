package ani.appworld.ru.activity;

import ani.appworld.AddDownloadActivity;

/** Picks episodes of the anime Detail shows to download (AddDownloadActivity). */
public class AddDownload extends AddDownloadActivity {
}

/*
 * Plays the configured Brightcove test video by injecting its ID into the intent before the parent
 * builds the player URL.
 */
package jp.calbelix.mctest;

import android.os.Bundle;

import jp.calbelix.config.MCConfigAccess;

/**
 * デバッグメニューの "[d]brightcove test" 画面. 設定のテスト用動画IDをプレイヤーで再生する.
 */
public class BrightcoveTestActivity extends BrightcovePlayerFragmentActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// This must run before super.onCreate, which reads this extra.
		getIntent().putExtra(EXTRAKEY_VIDEO_ID, MCConfigAccess.brightcove_test_video_id());
		super.onCreate(savedInstanceState);
	}
}

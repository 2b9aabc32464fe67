package cds.app.mav.db;

import android.content.Context;

import java.io.File;
import java.util.HashMap;

import org.json.JSONObject;

import app.media.UiUtils;
import app.storage.DataModel;

public class UserMediaTable extends DataModel {

	/**
	 * jsonKeys exports the local _id as "id", alongside the stop, task, video and deleted fields.
	 */
	public UserMediaTable(Context context) {
		super(context);
		columnMap = new HashMap<String, String>();
		columnMap.put("id", "external_id");
		columnMap.put("caption", "usermedia_caption");
		columnMap.put("stopID", "usermedia_stop_id");
		columnMap.put("isVideo", "usermedia_is_video");
		columnMap.put("deleted", "usermedia_deleted");

		jsonKeys = new HashMap<String, String>();
		jsonKeys.put("_id", "id");
		jsonKeys.put("usermedia_task_id", "taskID");
		jsonKeys.put("usermedia_stop_id", "stopID");
		jsonKeys.put("usermedia_is_video", "isVideo");
		jsonKeys.put("usermedia_caption", "caption");
		jsonKeys.put("usermedia_deleted", "deleted");
	}

	@Override
	public DataModel open() {
		return super.open();
	}

	/**
	 * Here the external id is the local _id, because findByExternalId searches _id. deleteMedia
	 * works on the row loaded by that lookup.
	 */
	@Override
	public void deleteByExternalId(String externalId) {
		record = findByExternalId(externalId);
		deleteMedia();
	}

	
	@Override
	public String[][] schema() {
		return new String[][] { 
				{ "external_id", " text " },
				{ "usermedia_photo_uri", " text not null " },
				{ "usermedia_caption", " text " },
				{ "usermedia_walkinstance_id", " long not null " },
				{ "usermedia_stop_id", " text not null " },
				{ "usermedia_task_id", " text " },
				{ "usermedia_is_video", " int not null default 0 " },
				{ "usermedia_deleted", " text " },
				{ "usermedia_synced", " int default 0 "},
			};
	}

	@Override
	public HashMap<String, Object> findByExternalId(String externalId) {
		HashMap<String, Object> data = super.findOne(
				new String[] { "*" },
				new String[] { "_id" },
				new String[] { externalId });

		this.record = data;
		return (this.record == null || this.record.isEmpty()) ? null : this.record;
	}
	
	@Override
	public String getTableName() {
		return "usermedia";
	}

	/**
	 * Adds the walk instance's walkinstance_code under "code". Any failure, such as a missing
	 * instance, is printed and the JSON is returned without "code".
	 */
	@Override
	public JSONObject toJson() {
		JSONObject json = super.toJson();
		WalkInstanceTable walkinstances = new WalkInstanceTable(context);
		try {
			walkinstances.open();

			// Getting the walk instance's code from its ID
			String walkinstanceCode = (String) walkinstances
					.findByExternalId(
							(String) record.get("usermedia_walkinstance_id"))
					.get("walkinstance_code");
			
			// The external unique textual ID.
			json.put("code", walkinstanceCode);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			walkinstances.close();
		}

		return json;
	}

	/**
	 * Soft delete: the row keeps existing with a usermedia_deleted timestamp, and only the file is
	 * removed. Trophies are removed step by step: the task trophy, then the stop trophy only if
	 * the task trophy went, then the walk-instance trophies only if both went. Without a loaded
	 * row nothing happens, and record is null afterwards.
	 */
	public void deleteMedia() {
		if (this.record != null) {
			this.record.put("usermedia_deleted",
					UiUtils.currentTimestamp());
			// update deleted value
			save(null, this.record);

			// Delete physical media file
			File file = new File(
					(String) this.record.get("usermedia_photo_uri"));
			if (file.exists())
				file.delete();

			// Remove trophy if there are no images for this task
			String usermedia_task_id = (String) this.record
					.get("usermedia_task_id");
			if (usermedia_task_id != null) {

				String usermedia_walkinstance_id = (String) this.record
						.get("usermedia_walkinstance_id");

				// Are there any unremoved images for this task?
				HashMap<String, Object> data = findOne(
						new String[] { "*" },
						new String[] { "usermedia_walkinstance_id",
								"usermedia_task_id", "usermedia_deleted" },
						new String[] { usermedia_walkinstance_id,
								usermedia_task_id, null });

				if (data == null || data.size() == 0) {
					TrophyTable trophies = new TrophyTable(
							context);
					trophies.open();

					// Task-media trophy
					boolean taskTrophyRemoved = trophies.deleteTrophy(
							3,
							usermedia_walkinstance_id,
							usermedia_task_id);

					// Stop-media trophy, only tried when the task trophy was removed
					boolean stopTrophyRemoved = taskTrophyRemoved && trophies.deleteTrophy(
							2,
							usermedia_walkinstance_id,
							(String) this.record.get("usermedia_stop_id"));

					// Walk-instance trophy
					if (taskTrophyRemoved && stopTrophyRemoved) {
						// Removes every type-1 trophy of this walk instance, whatever its content
						// id.
						trophies.deleteByWalkInstance(usermedia_walkinstance_id);
					}

					trophies.close();
				}
			}

			// Clear the loaded row
			this.record = null;
		}

	}
}

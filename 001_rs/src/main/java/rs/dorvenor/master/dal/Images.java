/*
 * Stores named binary images in the images table, passing the data as InputStreams in both
 * directions. getImagesList reads a logo image, insertImage and updateImage stream the held image
 * into a row, and delete removes a row by id.
 */
package rs.dorvenor.master.dal;

import java.io.InputStream;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;

import rs.dorvenor.master.ScreensController;

public class Images {
	private long imagesId;
	private String name;
	/**
	 * The driver reads this stream during insert and update, so it must be open and positioned at
	 * its start when those are called.
	 */
	private InputStream image;

	public long getImagesId() {
		return imagesId;
	}

	public void setImagesId(long imagesId) {
		this.imagesId = imagesId;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public InputStream getImage() {
		return image;
	}

	public void setImage(InputStream image) {
		this.image = image;
	}

	public void insertImage(ScreensController controller) {
		try {
			PreparedStatement ps = controller.getSettings().getConnection()
					.prepareStatement("INSERT INTO images (Name, Image) VALUES (?, ?)");
			ps.setString(1, this.name);
			ps.setBinaryStream(2, this.image);
			ps.executeUpdate();
			ps.close();
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	public static ObservableList<Images> getImagesList(ScreensController controller) {
		String query = "SELECT * FROM images where name like '%logo%'";
		ObservableList<Images> list = FXCollections.observableArrayList();
		try {
			PreparedStatement pStatement = controller.getSettings().getConnection().prepareStatement(query);
			ResultSet rSet = pStatement.executeQuery();
			// Despite the list type, only the first row whose name contains logo is read, so the
			// result has zero or one element; its image stream comes straight from the result set.
			if (rSet.next()) {
				Images images = new Images();
				images.setImagesId(rSet.getLong("ImagesID"));
				images.setName(rSet.getString("Name"));
				images.setImage(rSet.getBinaryStream("Image"));
				list.add(images);
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return list;
	}

	public void updateImage(ScreensController controller) {
		try {
			PreparedStatement ps = controller.getSettings().getConnection()
					.prepareStatement("UPDATE `" + controller.getSettings().getDatabase()
							+ "`.`images` SET `Name`= ?, `Image`= ? WHERE  `ImagesID`= ?;");
			// Replaces both name and image of the row matching imagesId, so name must be set even
			// when only the picture changes.
			ps.setString(1, this.name);
			ps.setBinaryStream(2, this.image);
			ps.setLong(3, this.imagesId);
			ps.executeUpdate();
			ps.close();
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	public void delete(ScreensController controller) {
		try {
			PreparedStatement ps = controller.getSettings().getConnection()
					.prepareStatement("DELETE FROM images WHERE  `ImagesID`= ?;");
			ps.setLong(1, this.imagesId);
			ps.executeUpdate();
			ps.close();
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}
}

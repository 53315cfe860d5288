/*
 * Collects a server host, a password and a color-mode choice in a form, prefilled from a record in
 * the "opts" record store. The constructor reads that record as two UTF strings followed by one
 * byte, and save() writes the same three values in the same order, so both sides must change
 * together. save() deletes and re-creates the store on each call, and the getters return the
 * fields' current contents.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

public class ServerOptions extends Form {
	public TextField host = new TextField("Host", "host:port", 32, TextField.ANY);
	public TextField pass = new TextField("Password", "", 12, TextField.ANY|TextField.PASSWORD);
	public ChoiceGroup mode = new ChoiceGroup("Color mode", ChoiceGroup.EXCLUSIVE);

	public ServerOptions() {
		super("Vidance Options");

		mode.append("Server's", null);
		mode.append("Best guess", null);
		mode.append("BGR233", null);
		mode.append("8bit Map", null);
		mode.append("16bit", null);
		mode.append("24bit", null);

		// Index 1 is the default; a stored value replaces it below.
		mode.setSelectedIndex(1, true);

		RecordStore rs = null;
		try {
			rs = RecordStore.openRecordStore("opts", false);
			RecordEnumeration re = rs.enumerateRecords(null, null, false);

			byte[] recData = re.nextRecord();

			DataInputStream inputStream = new DataInputStream(new ByteArrayInputStream(recData));
			String host = inputStream.readUTF();
			String pass = inputStream.readUTF();
			int cm = inputStream.read();
			// read() gives -1 at the end of the stream, so a record without the mode byte falls
			// back to index 0.
			if(cm == -1) cm = 0;

			this.host.setString(host);
			this.pass.setString(pass);
			// A stored byte above 5 makes this throw after host and password have already been
			// filled in.
			this.mode.setSelectedIndex(cm, true);

			re.destroy();
			inputStream.close();
			rs.closeRecordStore();
		} catch(Exception e) {
			e.printStackTrace();
			// Closed also when the record is empty or short, so that save can delete the store.
			try {rs.closeRecordStore();} catch(Exception e2) {}
		}

		append(host);
		append(pass);
		append(mode);
	}

	public void save() {
		try {
			// Deleting first leaves the store with only the new record, which the constructor's
			// enumeration then reads; if no store exists yet, the exception is only printed.
			RecordStore.deleteRecordStore("opts");
		} catch(Exception e) {
			e.printStackTrace();
		}
		try {
			RecordStore rs = RecordStore.openRecordStore("opts", true);

			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			DataOutputStream dataOutput = new DataOutputStream(baos);

			dataOutput.writeUTF(host.getString());
			dataOutput.writeUTF(pass.getString());
			// write() keeps only the low 8 bits, which is enough for the six choices.
			dataOutput.write(mode.getSelectedIndex());

			dataOutput.close();

			byte b[] = baos.toByteArray();
			rs.addRecord(b, 0, b.length);

			rs.closeRecordStore();
		} catch(Exception e) {
			e.printStackTrace();
		}

		System.gc();
	}

	public String getHost() {
		return host.getString();
	}
	public String getPass() {
		return pass.getString();
	}
	public int getMode() {
		return mode.getSelectedIndex();
	}
}

import java.awt.Dimension;
import java.io.File;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import processing.core.PApplet;
import processing.core.PFont;
import processing.core.PImage;
import processing.core.PVector;

import sojamo.drop.DropEvent;
import sojamo.drop.SDrop;

/**
 * Obscure provides a convenient mechanism for hiding files in other files. 
 * Binary files are embedded in images. 
 * Images can be embedded in images. Text files or Strings can be embedded in images. 
 * Embedded payloads can be encrypted. 
 * 
 */
public class Obscure extends PApplet {
	
	
	
	private SDrop drop;
	
	private String defaultMessage;
	private String resetMsg = "\n\n[Press the 'space' key to reset the window.]";
	private String msg;
	
	private static final int GET_FILE = 0;
	private static final int FOUND_PAYLOAD = 2;
	private static final int KEY_FAULT = 666;
	private int state = GET_FILE;
	
	private int type;

	private ArrayList<String> payloadList;
	private ArrayList<String> carrierList;
	
	private static final int PAYLOAD = 0;
	private static final int CARRIER = 1;
	private int dropTime = 0;
	private int dropInterval = 2000;
	
	private PImage carrierImage;
	private Header carrierHeader;
	private FileName carrierImageName;
	
	private PImage payloadImage;
	private String payloadText = "";
	private byte[] payloadBytes;
	private FileName payloadName;
	
	private byte[] secKey = null;
	private boolean individualKey = false;
	private byte[] iv;
	
	private int maxPayloadBits = 2;
	
	private PVector carrierLocation;
	private PVector payloadLocation;
	private PVector msgLocation;
	
	private int carrierWidth;
	private int carrierHeight;
	
	private int payloadWidth;
	private int payloadHeight;
	
	private int msgWidth;
	private int msgHeight;
	
	private int margin = 20;
	
	private float cornerRadius;
	
	private PFont font;
	private PFont fontSmall;
	private PFont fontBold;
	
	private int maxPayload;
	private int maxImagePixels = 1024 * 1024 * 4;
	private static final int[] commonSizes = {75, 100, 120, 144, 150, 180, 240, 320, 480, 500, 640, 720, 800, 1024, 1600, 2048};
	private static final float[] commonAspects = {16f/9, 3f/2, 4f/3, 1};
	private static int[][] sizes;
	
	private PImage fileIcon;
	
	private Object generatorObject = null;
	private Method generatorMethod = null;
			
	
	public void setup() {
		
		size(970, 600);
		frame.setResizable(true);
		frame.setTitle("Obscure");
		frame.setMinimumSize(new Dimension(970, 600));
		drop = new SDrop(this);
		
		fontSmall = createFont("LiberationSans-Regular.ttf", 15, true);
		textFont(fontSmall);
		textSize(15);
		layoutWindow();
		
		maxPayload = Steg.getCarrierCapacity(maxImagePixels * 4, maxPayloadBits);
		
		fileIcon = loadImage("file-icon.png");
		
		sizes = new int[commonSizes.length * commonAspects.length][3];
		int index = 0;
		for (int size : commonSizes) {
			for (float aspect : commonAspects) {
				// Each row is {pixel count, width, height} with width = size and height = size /
				// aspect, e.g. 640 at 4:3 gives {307200, 640, 480}.
				sizes[index][0] = round(size * size / aspect);
				sizes[index][1] = size;
				sizes[index++][2] = round(size / aspect);
			}
		}
		
		// Sorted by ascending pixel count so getDim can take the first entry that holds at least
		// the requested pixels.
		Arrays.sort(sizes, new Comparator<int[]>() {
			@Override
			public int compare(int[] a, int[] b) {
				return Integer.valueOf(a[0]).compareTo(b[0]);
			}
		});
		
		payloadList = new ArrayList<String>();
		carrierList = new ArrayList<String>();

		defaultMessage = join(loadStrings("instructions.txt"), "\n");
		msg = defaultMessage;
		
	}
	
	
	public void draw() {
		
		// Layout is recomputed every frame because the window can be resized.
		layoutWindow();
		background(20);
		
		fill(255);
		noStroke();
		rect(msgLocation.x, msgLocation.y, msgWidth, msgHeight, cornerRadius);
		
		fill(235);
		rect(carrierLocation.x, carrierLocation.y, carrierWidth, carrierHeight, cornerRadius);
		
		if (carrierImage != null) {
			Steg.scaleAndCenterImage(this, carrierImage, carrierLocation, carrierWidth, carrierHeight, margin);
		}
		
		if (payloadImage != null) {
			// The payload is drawn half transparent over the carrier.
			tint(255, 128f);
			Steg.scaleAndCenterImage(this, payloadImage, payloadLocation, payloadWidth, payloadHeight, margin);
			noTint();
		}
		
		if (!payloadText.equals("")) {
			fill(0);
			text(payloadText, payloadLocation.x, payloadLocation.y, carrierWidth, carrierHeight);
		}
		
		fill(0);
		if (!msg.equals("")) {
			text(msg, msgLocation.x + margin, msgLocation.y + margin, msgWidth - margin * 2, msgHeight - margin * 2);
		}
		
	}
	
	
	/**
	 * dropEvent handles dropped files. Every drop resets the app. If the 
	 * dropped file is an image with a hidden payload, the payload is extracted. 
	 * Otherwise the dropped file is considered to be a payload and is encoded 
	 * in a carrier image.
	 */
	public void dropEvent(DropEvent event) {
		
		if (event.isFile()) {
			
			reset();
			String path = event.filePath();		
			// Every folder used later (key, carriers, generators, obscured, unobscured) is
			// resolved against this file's parent.
			carrierImageName = new FileName(path);
			
			if (event.isImage()) {
				carrierImage = loadImage(path);
				byte[] imageBytes = Steg.getImageBytes(carrierImage);
				byte[][] headerParts = Header.extractHeader(imageBytes);
				carrierHeader = new Header(headerParts[0], headerParts[1]);
				
				// if the header returns a valid stegType, extract the payload
				// otherwise don't change state and treat the drop as a payload later
				if (carrierHeader.getStegType() > 0) {
					multiFileDropTracker(CARRIER);
					payloadBytes = Steg.decodeBytes(imageBytes, Steg.HEADER_BITS, 
							carrierHeader.payloadLength);
					
					// ITS_MAGICZ is compressed only; ITS_MAGICE was compressed and then encrypted,
					// so it must be decrypted before it is decompressed.
					if (carrierHeader.getStegType() == Header.ITS_MAGICZ) {
						payloadBytes = Steg.decompressByteArray(payloadBytes);
					} else if (carrierHeader.getStegType() == Header.ITS_MAGICE) {
						
						// look for a key file next to the carrier, then in the key folder
						File keyFile = new File(carrierImageName.parent 
								+ File.separator + carrierImageName.name + ".key");
						if (keyFile.exists()) {
							String[] keyStr = loadStrings(carrierImageName.parent 
									+ File.separator + carrierImageName.name + ".key");
							secKey = Crypt.base64ToKey(keyStr[0]);
						} else {
							getKey();
						}
						
						// try to decode the encrypted payload
						if (secKey != null) {
							try {
								// Uses the same IV_LENGTH leading bytes of the header iv that the
								// encoder passed to Crypt.encrypt.
								payloadBytes = Crypt.decrypt(payloadBytes, secKey, 
										Header.truncateBytes(carrierHeader.iv, Crypt.IV_LENGTH));
								payloadBytes = Steg.decompressByteArray(payloadBytes);
							} catch (Crypt.CryptoException e) {
								payloadBytes = null;
								// KEY_FAULT keeps the later block from treating this carrier as a
								// new payload to hide.
								state = KEY_FAULT;
								msg = "The file " + new File(event.filePath()).getName() 
										+ " has an encrypted payload but there was a "
										+ "problem with decyption" + resetMsg;
							}
						} else {
							msg = "The file " + new File(event.filePath()).getName() 
									+ " has an encrypted payload but it cannot be "
									+ "decrypted because no key was found." + resetMsg;
							state = KEY_FAULT;
						}
					}
					
					if (state != KEY_FAULT) {
						if (carrierHeader.type == 1) {
							payloadImage = Steg.bytesToImage(payloadBytes, carrierHeader.width, 
									carrierHeader.height);
						} else if (carrierHeader.type == 0) {
							payloadText = new String(payloadBytes);
							payloadImage = fileIcon;
						} else if (carrierHeader.type == 2) {
							payloadImage = fileIcon;
						}
						
						outputDecodedFile();
						state = FOUND_PAYLOAD;
					}
				}			
			}
			
			// if no payload was found above
			
			if (state != FOUND_PAYLOAD && state != KEY_FAULT) {
				multiFileDropTracker(PAYLOAD);
				
				if (event.isImage()) {
					payloadImage = carrierImage;
				} else {
					payloadImage = fileIcon;
				}
				// Cleared so that the pool image or a generated image becomes the carrier instead.
				carrierImage = null;
				
				// Allows files up to 25% over capacity because compression may shrink them; the
				// exact check after compression is against maxImagePixels.
				if (new File(path).length() < maxPayload * 1.25f) {
				
					getGenerator();
					boolean hasKey = getKey();
					payloadBytes = Steg.compressByteArray(loadBytes(path));
					
					try {
						// HEADER_LEN random bytes: all of them are XORed over the header, and the
						// first IV_LENGTH serve as the cipher IV.
						iv = Crypt.generateRandomBytes(Header.HEADER_LEN);
					} catch (Crypt.CryptoException e) {
						e.printStackTrace();
					}

					// hasKey only means a key folder exists; an empty folder leaves secKey null,
					// so a new key is made and marked for saving.
					if (hasKey) {
						try {
							if (secKey == null) {
								secKey = Crypt.generateKey();
								individualKey = true;
							}
							payloadBytes = Crypt.encrypt(payloadBytes, secKey, 
									Header.truncateBytes(iv, Crypt.IV_LENGTH));
							
						} catch (Crypt.CryptoException e) {
							msg = "Sorry, there was a problem encrypting this file." + resetMsg;
							// nothing is hidden or saved without the encryption that was asked for
							return;
				        }
					}	
					// Adds 2% to the pixels needed for the payload, truncated to a whole number.
					float pixelCount = (int)(Steg.getPayloadReq(payloadBytes.length, maxPayloadBits) * 1.02f);
					
					if (pixelCount < maxImagePixels) {
						getImageFromPool();
						if (carrierImage != null) {
							carrierImage = resizeImage(carrierImage, pixelCount);
						} else {
							generateCarrier(pixelCount);
						}
						payloadName = new FileName(path);
						outputEncodedFiles();
					} else {
						msg = "Sorry, that file is too big for Obscure to hide "
								+ "in a reasonably sized image." + resetMsg;
					}
					
				} else {
					msg = "Sorry, that file is too big for Obscure to hide "
							+ "in a reasonably sized image." + resetMsg;
				}
			}
			
		} 
		
	}
	
	
	public void keyPressed() {
		if (key == ' ') {
			reset();
		}
	}
	
	/**
	 * fileListAsString joins a list of file names, one per line, for 
	 * display in the main window. 
	 */
	private String fileListAsString(ArrayList<String> list) {
		String listText = "";
		for (String entry : list) {
			listText += entry + "\n";
		}
		return listText;
	}
	
	
	private void generateCarrier(float pixelCount) {
		int[] dim = getDim(pixelCount);
		if (generatorMethod == null) {
			carrierImage = generateImage(dim[0], dim[1]);
		} else {
			carrierImage = Plugin.invokeImageGen(generatorObject, generatorMethod, dim);
		}	
	}
	
	
	/**
	 * generateImage creates an image with a width and height as inputs.
	 * The image will always be generated from a combination of a 
	 * smooth, continuous Perlin "noise" and a more spotty pattern made from 
	 * mixing together multiple sinusoids. The parameters, blend mode and 
	 * optional inversion are pseudo-randomly chosen.
	 */
	private PImage generateImage(int width, int height) {
		
		PImage image = generateNoiseImage(width, height);
		PImage spotImage = generateSpotImage(width, height);
		
		if (random(1) > 0.5f) {
			image.blend(spotImage, 0, 0, width, height, 0, 0, width, height, LIGHTEST);
		} else {
			image.blend(spotImage, 0, 0, width, height, 0, 0, width, height, DODGE);
		}
		
		// Blurring softens the hard edges of the sinusoid pattern.
		image.filter(BLUR, 4);
		if (random(1) > 0.5f) {
			image.filter(INVERT);
		}
		
		return image;
		
	}
	
	
	/**
	 * generateNoiseImage creates an image with a width and height as inputs.
	 * Each color channel is generated from Perlin "noise" with a 
	 * pseudo-randomly chosen scale and offset.
	 */
	private PImage generateNoiseImage(int width, int height) {
		
		float scaleRange = 50;
		float offsetRange = 50;
	
		PImage image = createImage(width, height, RGB);
		
		float rScaleX = random(scaleRange);
		float rOffset = random(offsetRange);
		float gScaleX = random(scaleRange);
		float gOffset = random(offsetRange);
		float bScaleX = random(scaleRange);
		float bOffset = random(offsetRange);
		
		float u, v;
		
		for (int x = 0; x < width; x++) {
			for (int y = 0; y < height; y++) {
				u = (float)x / width;
				v = (float)y / height;
				image.set(x, y, color(
						255f * noise(rOffset + rScaleX * u, rOffset + rScaleX * v), 
						255f * noise(gOffset + gScaleX * u, gOffset + gScaleX * v), 
						255f * noise(bOffset + bScaleX * u, bOffset + bScaleX * v)));
			}
		}
		
		return image;
		
	}
	
	
	/**
	 * generateSpotImage creates an image with a width and height as inputs.
	 * Each color channel is the product of a sine and a cosine with 
	 * pseudo-randomly chosen frequency and phase.
	 */
	private PImage generateSpotImage(int width, int height) {
		
		float freqRange = 54;
	
		PImage image = createImage(width, height, RGB);
		
		float rFreqX = random(freqRange);
		float rPhase = random(TWO_PI);
		float gFreqX = random(freqRange);
		float gPhase = random(TWO_PI);
		float bFreqX = random(freqRange);
		float bPhase = random(TWO_PI);
		
		float u, v;
		
		for (int x = 0; x < width; x++) {
			for (int y = 0; y < height; y++) {
				u = (float)x / width;
				v = (float)y / height;
				image.set(x, y, color(
						255f * sin(rPhase + rFreqX * u) * cos(rPhase + rFreqX * v), 
						255f * sin(gPhase + gFreqX * u) * cos(gPhase + gFreqX * v), 
						255f * sin(bPhase + bFreqX * u) * cos(bPhase + bFreqX * v)));
			}
		}
		
		return image;
		
	}
	
	
	/**
	 * getDim takes a pixel count and returns a width and height for an image 
	 * holding at least that many pixels. A common size is used when one is 
	 * close enough; otherwise an aspect ratio is chosen at random. Sometimes 
	 * width and height are swapped. Very small pixel counts get a 
	 * 16 x 16 image.
	 */
	private int[] getDim(float pixels) {
		int[] dim = new int[2];
		
		if (pixels < 256) {
			dim[1] = 16;
			dim[0] = 16;
			return dim;
		}
		
		int index = 0;
		
		// The scan always stops inside the table: its largest entry, 2048 x 2048 = 4,194,304,
		// equals maxImagePixels, and dropEvent calls with fewer pixels than that.
		for (int[] size : Obscure.sizes) {
			if (pixels <= size[0]) {
				break;
			}
			index++;
		}
		
		// A common size is used only if it is less than 20% larger than needed, e.g. 300,000
		// pixels accepts 640 x 480 (307,200).
		if (Obscure.sizes[index][0] < pixels * 1.2f) {
			dim = new int[]{Obscure.sizes[index][1], Obscure.sizes[index][2]};
		} else {
			float s;
			float root = sqrt(pixels);
			switch ((int)random(4)) {
				case 1:
					s = 12;
					// Width times height is a * b * pixels / s with s = a * b, so the area equals
					// the request before ceil rounds it up, e.g. 4:3 for 120,000 pixels gives 400
					// x 300.
					dim[0] = ceil(4 * root / sqrt(s));
					dim[1] = ceil(3 * root / sqrt(s));
					break;
				case 2:
					s = 6;
					dim[0] = ceil(3 * root / sqrt(s));
					dim[1] = ceil(2 * root / sqrt(s));
					break;
				case 3:
					s = 144;
					dim[0] = ceil(16 * root / sqrt(s));
					dim[1] = ceil(9 * root / sqrt(s));
					break;
				default:
					dim[0] = dim[1] = ceil(root);
					break;
			}

		}

		// Width and height are swapped one time in eight.
		if (random(1) < 0.125f) {
			int tmp = dim[0];
			dim[0] = dim[1];
			dim[1] = tmp;
		}
		
		return dim;
		
	}
	
	
	private ArrayList<File> getDirectoryContents(String path, String[] extensions) {
		File file = new File(path);
		ArrayList<File> list = new ArrayList<File>();
		
		if (file.isDirectory()) {
			Collections.addAll(list, file.listFiles());
			ArrayList<File> rejected = new ArrayList<File>();
			for (File entry : list) {
				if (!entry.isFile() || !isFileType(entry.getName(), extensions)) {
					rejected.add(entry);
				}
			}
			list.removeAll(rejected);
			return list;
		} else {
			// Returns null when the path is not a directory, so callers can tell "no folder" from
			// "empty folder".
			return null;
		}
		
	}
	
	
	/**
	 * getGenerator searches for .jar files in a folder "generators" in 
	 * the same folder as the payload. The method will select a generator 
	 * at random, load a method for generating images, and prepare 
	 * it for use by generateCarrier()
	 * 
	 */
	private void getGenerator() {
		
		ArrayList<File> dirContents = getDirectoryContents(carrierImageName.parent + File.separator 
				+ "generators", new String[]{".jar"});
		
		if (dirContents != null && !dirContents.isEmpty()) {
			int index = (int)random(dirContents.size());
			try (JarFile jar = new JarFile(dirContents.get(index).getAbsolutePath())) {
				Enumeration<JarEntry> e = jar.entries();	
				Class<?> cls;
				URL[] urls = { dirContents.get(index).toURI().toURL() };
				URLClassLoader clsLoader = URLClassLoader.newInstance(urls);
				while (e.hasMoreElements()) {
					JarEntry je = e.nextElement();
					if(je.isDirectory() || !je.getName().endsWith(".class")){
						continue;
					}
					// Strips ".class" (6 characters) and turns the entry path into a binary class
					// name.
					String className = je.getName().substring(0,je.getName().length()-6);
					className = className.replace('/', '.');
					// Each class is asked for a public generateImage(int, int) and then instantiated;
					// later classes overwrite the earlier choice, and any exception ends the scan,
					// so a class without the method leaves the chosen object in place.
					cls = clsLoader.loadClass(className);
					Class<?>[] parameters = new Class[]{int.class, int.class};
					generatorMethod = cls.getMethod( "generateImage" , parameters);
					generatorObject = cls.newInstance();
				}
			} catch (Exception e) { 
				System.err.println(Arrays.toString(e.getStackTrace()) + "\n" + e.getCause());
			}
		}
	}
	 
	
	/**
	 * getImageFromPool selects an image at random from the folder named "carriers" in the 
	 * same folder as the payload, loads it for use by dropEvent() and moves it 
	 * to a "used" subfolder. If no carrier image is found, carrierImage is left unchanged. 
	 * 
	 */
	private void getImageFromPool() {
		
		ArrayList<File> dirContents = getDirectoryContents(carrierImageName.parent + File.separator 
				+ "carriers", Steg.IMAGE_TYPES);
		
		// check if a pool of images is available and contains image files
		if (dirContents != null && !dirContents.isEmpty()) {
			
			// select a file for encoding and load it
			int index = (int)random(dirContents.size());
			carrierImage = loadImage(dirContents.get(index).getAbsolutePath());
			
			// make a folder for used images if it doesn't already exist, and move the used file
			String usedDir = dirContents.get(index).getParentFile().getAbsolutePath() 
					+ File.separator + "used";
			
			if (!new File(usedDir).exists()) {
				new File(usedDir).mkdir();
			}
			
			// Moving the chosen image into "used" keeps it from being picked again for another
			// payload.
			new File(dirContents.get(index).getAbsolutePath()).renameTo(new File(usedDir 
					+ File.separator + dirContents.get(index).getName()));
			
		}

	}
	
	
	/**
	 * getKey looks for a folder "key" in the same folder as the dropped file 
	 * and determines if encryption is requested. If exactly one key file is 
	 * found it sets the global secKey. An empty key folder requests encryption 
	 * with a new key for this payload.
	 */
	private boolean getKey() {
		
		ArrayList<File> dirContents = getDirectoryContents(carrierImageName.parent + File.separator 
				+ "key", new String[]{".key"});
		
		// A missing key folder means no encryption; an empty folder requests a new key; one key
		// file supplies the key from its first line.
		if (dirContents == null) {
			return false;
		}
		
		if (dirContents.size() == 1) {
			secKey = Crypt.base64ToKey(loadStrings(dirContents.get(0))[0]);
			return true;
		} else if (dirContents.size() > 1) {
			msg = "There are too many keys in the key folder.";
			return true;
		}

		return true;
	}
	
	private boolean isFileType(String fileName, String[] suffixes) {
		FileName name = new FileName(fileName);
		if (Arrays.asList(suffixes).contains(name.suffix)) {
			return true;
		} else {
			return false;
		}
	}
	
	
	private void layoutWindow() {
		
		// The two sides add up to the full width; at the minimum width of 970 they are 370 and
		// 600.
		int leftSideWidth = (int) (width * 0.3814432f);
		int rightSideWidth = (int) (width * 0.6185567f);
		
		msgWidth = leftSideWidth - margin;
		msgHeight = height - margin * 2;
		msgLocation = new PVector(margin, margin);
		
		carrierWidth = rightSideWidth - margin * 2;
		carrierHeight = height - margin * 2; 
		carrierLocation = new PVector(leftSideWidth + margin, margin);
		
		payloadWidth = rightSideWidth / 2;
		payloadHeight = height / 2;
		// Offsets of a quarter of the right side and of the height centre the half-size payload
		// box.
		payloadLocation = new PVector(leftSideWidth + payloadWidth / 2, payloadHeight / 2);
		
		cornerRadius = leftSideWidth / 30;
	
	}
	
	
	private void multiFileDropTracker(int trackType) {
		// Drops more than 2000 ms apart start a new batch, so only files dropped together are
		// listed in one message.
		if (millis() - dropTime > dropInterval) {
			dropTime = millis();
			payloadList.clear();
			carrierList.clear();
		}
		switch (trackType) {
			case PAYLOAD:
				payloadList.add(carrierImageName.name + carrierImageName.suffix);
				break;
			case CARRIER:
				carrierList.add(carrierImageName.name + carrierImageName.suffix);
				break;
		}
	}
	
	
	private void multiFileMsg() {
		msg = "Multiple files processed:";
		if (payloadList.size() >= 1) {
			msg += "\n\n" + fileListAsString(payloadList) 
					+ "... saved to carrier images in the folder 'obscured'.";
		}
		if (carrierList.size() >= 1) {
			msg += "\n\n" + fileListAsString(carrierList) 
					+ "... payloads saved in the folder 'unobscured'.";
		}
		msg += resetMsg;
	}
	
	
	private void outputDecodedFile() {		
		String detailsMsg = "The file " + carrierImageName.name + carrierImageName.suffix 
				+ " contained a hidden" 
				+ ((carrierHeader.getStegType() == Header.ITS_MAGICE) ? 
						" ENCRYPTED " : "") + " payload.\n";
	
		String saveDir = carrierImageName.parent + File.separator + "unobscured" + File.separator;
		String outName = baseFileName(carrierHeader.filename);
		
		if (carrierHeader.type == 1) {
			payloadImage.save(saveDir + outName + ".png");
			msg = detailsMsg + "The file was saved to: 'unobscured/" + saveDir 
					+ outName + ".png'." + resetMsg;
		} else if (carrierHeader.type == 0) {
			saveStrings(saveDir + outName + ".txt", split(payloadText, "\n"));
			msg = detailsMsg + "The file was saved to: 'unobscured/" + saveDir 
					+ outName + ".txt'." + resetMsg;
		} else if (carrierHeader.type == 2) {
			saveBytes(saveDir + outName, payloadBytes);
			if (isFileType(outName, Steg.IMAGE_TYPES)) {
				payloadImage = loadImage(saveDir + outName);
			}
		}
		
		// A single file gets its own message; a batch gets the combined list.
		if (carrierList.size() <= 1 && payloadList.size() == 0) {
			msg = detailsMsg + "The file was saved to: 'unobscured/" + outName 
					+ "'." + resetMsg;
		} else {
			multiFileMsg();
		}
	
	}
	
	
	/**
	 * baseFileName reduces a stored payload name to its last path element 
	 * so that the payload is written inside the output folder.
	 */
	private String baseFileName(String fileName) {
		// Backslashes are converted first so that both separator styles are stripped from the
		// stored name.
		String name = (fileName == null) ? "" : new File(fileName.replace('\\', '/')).getName();
		// Names that would not name a file inside the output folder are replaced by a random
		// 24-character name.
		if (name.isEmpty() || name.equals(".") || name.equals("..")) {
			name = Steg.randomString(24);
		}
		return name;
	}
	
	
	private void outputEncodedFiles() {
		
		type = 2;
		
		// type 2 marks a binary file, so width and height are 0.
		byte[] headerArray = Header.xorByteArrays(new Header(
				(secKey != null) ? Header.ITS_MAGICE : Header.ITS_MAGICZ,
				type, 0, 0, payloadName.name + payloadName.suffix, 
				payloadBytes.length).headerAsByteArray(), iv);
		
		PImage imageOut = Steg.encodePayload(carrierImage, headerArray, payloadBytes, iv);
		
		String obscuredFileName = Steg.randomString(24);
		String objImageNameOut = (carrierImageName.parent + File.separator + "obscured")
				+ File.separator + obscuredFileName;
		
		imageOut.save(objImageNameOut + ".png");
		
		// save the key file
		if (secKey != null && individualKey) {
			// only a key generated for this payload is saved next to the image
			String[] keyStr = {Crypt.keyToBase64(secKey)};
			saveStrings(objImageNameOut + ".key", keyStr);
		}
		
		if (payloadList.size() <= 1 && carrierList.size() == 0) {
			msg = "The file " + payloadName.name + payloadName.suffix 
					+ " was " + ((secKey != null) ? "ENCRYPTED and " : "") 
					+ "saved as a payload hidden in the carrier image: " 
					+ "'obscured/" + obscuredFileName + ".png'. "
					+ ((individualKey) 
							? "\n\nThe key was saved in 'obscured/" 
									+ obscuredFileName + ".key'." 
							: "") + resetMsg;
		} else {
			multiFileMsg();
		}
	}
	
	
	private void reset() {
		carrierImage = null;
		carrierHeader = null;
		payloadImage = null;
		payloadBytes = null;
		payloadText = "";
		carrierImageName = null;
		payloadName = null;
		state = GET_FILE;
		generatorObject = null;
		generatorMethod = null;
		// Clearing the key and generator keeps a previous drop's settings from carrying over.
		secKey = null;
		individualKey = false;
		msg = defaultMessage;
	}
	
	
	private PImage resizeImage(PImage image, float newPixels) {
		// Both sides scale by the same factor, so it is the square root of the pixel ratio, e.g.
		// 1,000,000 pixels scaled to 250,000 gives 0.5.
		float pixelRatio = newPixels / image.pixels.length;
		float resizeFactor = PApplet.sqrt(pixelRatio);
		// A height of 0 lets resize keep the aspect ratio.
		image.resize(ceil(resizeFactor * image.width), 0);
		image = Steg.rgbToArgb(image, 255);
		return image;
	}
	
	
	public static void main(String[] args) {
		// The sketch class name comes first; any command-line arguments follow it.
		String[] appletArgs = new String[] { "Obscure" };
		if (args != null) {
			PApplet.main(concat(appletArgs, args));
		} else {
			PApplet.main(appletArgs);
		}
	}

}

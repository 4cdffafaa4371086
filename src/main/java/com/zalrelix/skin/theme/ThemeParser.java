package com.zalrelix.skin.theme;

import com.zalrelix.sax.Parser;
import com.zalrelix.sax.SAXHandler;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import org.xml.sax.SAXException;

/**
 * Parses a theme file.
 */
public class ThemeParser extends SAXHandler {

  /* Constants for tags */
  private final static int TAG_THEME = 0;
  /**
   * Each constant is the index of its name in tagNames, so a new tag needs the same position in
   * both.
   */
  private final static int TAG_HEADER = 1;
  private final static int TAG_NAME = 2;
  private final static int TAG_AUTHOR = 3;
  private final static int TAG_DESCRIPTION = 4;
  private final static int TAG_DECORATION = 5;
  private final static int TAG_TYPE = 6;
  private final static int TAG_FILE = 7;
  private final static int TAG_ID = 8;
  private final static int TAG_FRAME = 9;
  private final static int TAG_PREVIEW = 10;
  private final static int TAG_ICON = 11;
  private final static int TAG_VERSION = 12;
  private final static int TAG_STATIC = 13;
  private final static int TAG_ANIMATION = 14;
  private final static int TAG_SOUND = 15;
  private final static int TAG_TIMELINE = 16;
  private final static int TAG_OPAQUE = 17;
  private final static int TAG_MODE = 18;
  private final static int TAG_VERTICAL = 19;
  private final static int TAG_HORIZONTAL = 20;
  private final static int TAG_TRIGGER = 21;
  private final static int TAG_TIME1 = 22;
  private final static int TAG_TIME2 = 23;
  private final static int TAG_REPEAT = 24;
  private final static int TAG_REFERENCE = 25;
  private final static int TAG_NUDGE = 26;
  private final static int TAG_EFFECT = 27;
  private final static int TAG_PARAM1 = 28;
  private final static int TAG_PARAM2 = 29;

  /* Tags corresponding to the above integer constants */
  private String[] tagNames = {
                                "theme", "header", "name", "author", "description", "decoration", "type", "file", "id",
                                "frame", "preview", "icon", "version", "static", "animation", "sound", "timeline",
                                "opaque", "mode", "vertical", "horizontal", "trigger", "time1", "time2", "repeat",
                                "reference", "nudge", "effect", "param1", "param2"};

  /* The owner theme */
  private Theme theme;

  /* The theme file */
  private String themeFile;

  /* Flag that indicates you just want the header */
  private boolean headerOnly;

  /* Flag that indicates elements are being read */
  private boolean readingEnabled;

  /* The current decoration */
  private Decoration currentDecoration = null;

  /* The current frame */
  private Frame currentFrame = null;

  /* The current trigger */
  private Trigger currentTrigger = null;

  /* The current timeline */
  private Timeline currentTimeline = null;

  /**
   * Creates a new ThemeParser object
   * @param theme Theme instance
   * @param themeFile The theme file
   * @param fileURI The theme document inside the theme file
   * @param headerOnly Load the header only
   * @throws SAXException Throws a SAXException if xml error
   */
  public ThemeParser(Theme theme, String themeFile, String fileURI, boolean headerOnly) throws SAXException {
    /* Set owner theme */
    this.theme = theme;
    /* Set the xml file */
    this.themeFile = themeFile;
    /* Set the header flag */
    this.headerOnly = headerOnly;
    /* Initialize */
    readingEnabled = !headerOnly;
    /* Load the file */
    try {
      // Parser receives tagNames and reports elements as these index constants.
      Parser parser = new Parser(this, tagNames);
      parser.parse(themeFile, fileURI);
    } catch (IOException e) {
      // I/O errors are wrapped so that callers such as loadTheme handle a single exception type.
      throw new SAXException(e);
    }
  }

  /**
   * Reads a new entry from the jar file.
   * @param entryPath Path of entry to locate
   * @return byte[] containing contents of entry
   */
  private byte[] readJarEntry(String entryPath) {
    JarFile file = null;
    InputStream stream = null;
    try {
      /* Open the zip file */
      file = new JarFile(new File(themeFile), false);
      /* Get the entry */
      JarEntry entry = file.getJarEntry(entryPath);
      if (entry != null) {
        /* Create a byte array */
        byte[] bytes = new byte[(int) entry.getSize()];
        stream = file.getInputStream(entry);
        /* Read in data */
        for (int location = 0; location != bytes.length; ) {
          // A single read may return fewer bytes than requested, so reading repeats until the
          // array is full.
          location += stream.read(bytes, location, bytes.length - location);
        }
        /* Return byte array */
        return bytes;
      }
    } catch (Throwable e) {
    } finally {
      // Close errors are ignored. Any failure while reading makes the method return null, and
      // callers store that null.
      try {
        /* Close stream */
        if (stream != null) {
          stream.close();
        }
        if (file != null) {
          file.close();
        }
      } catch (IOException e) {
      }
    }
    /* Failed */
    return null;
  }

  /**
   * A start element has occurred.
   * @param tag Tag constant of the element
   */
  @Override
  public void startElement(int tag) throws SAXException {
    /* If headers only and initial tag is not the desired one, then get out */
    if (headerOnly && readingEnabled == false && tag != TAG_HEADER) {
      // In header-only mode every element is skipped until reading is enabled. The header tag
      // itself always gets through so it can turn reading on.
      return;
    }
    /* Switch on tag */
    switch (tag) {
      case TAG_THEME:
        break;
      case TAG_HEADER: {
        /* Create the token path */
        int[] tokenPath = {TAG_THEME, TAG_HEADER};
        /* If headers only, then toggle reading */
        if (headerOnly) {
          // Reading turns on only when tokenPath confirms the header sits at theme/header.
          readingEnabled = tokenPath(tokenPath);
        }
        break;
      }
      case TAG_NUDGE:
      case TAG_FRAME:
        /* Create a new frame */
        currentFrame = new Frame();
        /* Set the nudge flag */
        currentFrame.setNudge(tag == TAG_NUDGE);
        break;
      case TAG_STATIC:
        /* Create a new static image */
        currentDecoration = new StaticImage(theme);
        break;
      case TAG_ANIMATION:
        /* Create a new animation */
        currentDecoration = new Animation(theme);
        break;
      case TAG_SOUND:
        /* Create a new sound */
        currentDecoration = new Sound(theme);
        break;
      case TAG_TIMELINE:
        /* Create a new timeline */
        if (tokenPath(new int[]{TAG_THEME, TAG_TIMELINE})) {
          currentTimeline = new Timeline();
        }
        break;
      case TAG_TRIGGER:
        /* Create a new trigger */
        if (tokenPath(new int[]{TAG_THEME, TAG_TRIGGER})) {
          currentTrigger = new Trigger();
        }
        break;
      case TAG_EFFECT:
        /* Create a new effect */
        currentDecoration = new Effect(theme);
        break;
    }
  }

  /**
   * An end element has occurred.
   * @param tag Tag constant of the element
   */
  @Override
  public void endElement(int tag) throws SAXException {
    /* If headers only and initial tag is not the desired one, then get out */
    if (headerOnly && readingEnabled == false && tag != TAG_HEADER) {
      return;
    }
    /* Switch on tag */
    switch (tag) {
      case TAG_THEME:
        break;
      case TAG_HEADER: {
        /* Create the token path */
        int[] tokenPath = {TAG_THEME, TAG_HEADER};
        /* If headers only and the header ends, stop reading */
        if (headerOnly && tokenPath(tokenPath)) {
          // Once the header closes, every later element is skipped, so a header-only theme gets no
          // frames, decorations, timelines or triggers.
          readingEnabled = false;
        }
        break;
      }
      /* Register the frame with the theme */
      case TAG_NUDGE:
      case TAG_FRAME:
        if (currentFrame == null) {
          // An end tag with nothing pending throws. For example, a frame nested in a frame clears
          // currentFrame at the inner end, so the outer end fails.
          throw new SAXException("Frame not initialized");
        }
        theme.addFrame(currentFrame);
        currentFrame = null;
        break;
      /* Register the decoration with the theme */
      case TAG_STATIC:
      case TAG_ANIMATION:
      case TAG_SOUND:
      case TAG_EFFECT:
        if (currentDecoration == null) {
          throw new SAXException("Decoration not initialized");
        }
        theme.addDecoration(currentDecoration);
        currentDecoration = null;
        break;
      case TAG_TIMELINE:
        if (!tokenPath(new int[]{TAG_THEME, TAG_TIMELINE})) {
          break;
        }
        if (currentTimeline == null) {
          throw new SAXException("Timeline not initialized");
        }
        theme.addTimeline(currentTimeline);
        currentTimeline = null;
        break;
      case TAG_TRIGGER:
        if (!tokenPath(new int[]{TAG_THEME, TAG_TRIGGER})) {
          break;
        }
        if (currentTrigger == null) {
          throw new SAXException("Trigger not initialized");
        }
        theme.addTrigger(currentTrigger);
        currentTrigger = null;
    }
  }

  /**
   * Indicates that text data has been scanned. This may be called several
   * times from a single startElement/endElement pair.
   * @param chars A string object containing the scanned characters
   */
  @Override
  public void characters(String chars) throws SAXException {
    /* Reading is disabled, get out */
    if (!readingEnabled) {
      // Text is ignored while reading is disabled, which covers everything outside the header in
      // header-only mode.
      return;
    }
    /* Switch on path */
    if (tokenPath(new int[]{TAG_THEME, TAG_HEADER, TAG_NAME})) {
      // Names and other free text are stored untrimmed, while numbers and types are trimmed.
      // Surrounding whitespace therefore becomes part of a name used in later lookups by name.
      theme.getDescription().setName(chars);
    } else if (tokenPath(new int[]{TAG_THEME, TAG_HEADER, TAG_VERSION})) {
      theme.getDescription().setVersion(chars);
    } else if (tokenPath(new int[]{TAG_THEME, TAG_HEADER, TAG_PREVIEW})) {
      // Preview and icon are read from the jar and stored as null when the entry is missing or
      // unreadable.
      theme.getDescription().setPreview(readJarEntry(chars));
    } else if (tokenPath(new int[]{TAG_THEME, TAG_HEADER, TAG_ICON})) {
      theme.getDescription().setIcon(readJarEntry(chars));
    } else if (tokenPath(new int[]{TAG_THEME, TAG_HEADER, TAG_AUTHOR})) {
      theme.getDescription().setAuthor(chars);
    } else if (tokenPath(new int[]{TAG_THEME, TAG_HEADER, TAG_DESCRIPTION})) {
      theme.getDescription().setDescription(chars);
    } else if (tokenPath(new int[]{TAG_THEME, TAG_STATIC, TAG_NAME})) {
      // The casts below rely on the element under theme/static having created a StaticImage at its
      // start tag; the same holds for animation, sound and effect.
      currentDecoration.setKey(chars);
    } else if (tokenPath(new int[]{TAG_THEME, TAG_STATIC, TAG_FILE})) {
      ((StaticImage) currentDecoration).getImageSettings().setBackgroundImage(readJarEntry(chars));
    } else if (tokenPath(new int[]{TAG_THEME, TAG_STATIC, TAG_REFERENCE})) {
      ((StaticImage) currentDecoration).setSettingsName(chars);
    } else if (tokenPath(new int[]{TAG_THEME, TAG_STATIC, TAG_OPAQUE})) {
      currentDecoration.setFill(parseBoolean(chars));
    } else if (tokenPath(new int[]{TAG_THEME, TAG_STATIC, TAG_MODE})) {
      ((StaticImage) currentDecoration).getImageSettings().setBackgroundMode(Integer.parseInt(chars.trim()));
    } else if (tokenPath(new int[]{TAG_THEME, TAG_STATIC, TAG_VERTICAL})) {
      ((StaticImage) currentDecoration).getImageSettings().setBackgroundVJustify(Integer.parseInt(chars.trim()));
    } else if (tokenPath(new int[]{TAG_THEME, TAG_STATIC, TAG_HORIZONTAL})) {
      ((StaticImage) currentDecoration).getImageSettings().setBackgroundHJustify(Integer.parseInt(chars.trim()));
    } else if (tokenPath(new int[]{TAG_THEME, TAG_ANIMATION, TAG_NAME})) {
      currentDecoration.setKey(chars);
    } else if (tokenPath(new int[]{TAG_THEME, TAG_ANIMATION, TAG_FILE})) {
      ((Animation) currentDecoration).loadGif(readJarEntry(chars));
    } else if (tokenPath(new int[]{TAG_THEME, TAG_ANIMATION, TAG_OPAQUE})) {
      currentDecoration.setFill(parseBoolean(chars));
    } else if (tokenPath(new int[]{TAG_THEME, TAG_ANIMATION, TAG_MODE})) {
      ((Animation) currentDecoration).getImageSettings().setBackgroundMode(Integer.parseInt(chars.trim()));
    } else if (tokenPath(new int[]{TAG_THEME, TAG_ANIMATION, TAG_VERTICAL})) {
      ((Animation) currentDecoration).getImageSettings().setBackgroundVJustify(Integer.parseInt(chars.trim()));
    } else if (tokenPath(new int[]{TAG_THEME, TAG_ANIMATION, TAG_HORIZONTAL})) {
      ((Animation) currentDecoration).getImageSettings().setBackgroundHJustify(Integer.parseInt(chars.trim()));
    } else if (tokenPath(new int[]{TAG_THEME, TAG_ANIMATION, TAG_REPEAT})) {
      // Non-numeric text makes parseInt or parseLong throw NumberFormatException, which propagates
      // instead of a SAXException.
      currentDecoration.setLoopCount(Integer.parseInt(chars.trim()));
    } else if (tokenPath(new int[]{TAG_THEME, TAG_ANIMATION, TAG_TIME1})) {
      currentDecoration.setStartDelay(Long.parseLong(chars.trim()));
    } else if (tokenPath(new int[]{TAG_THEME, TAG_ANIMATION, TAG_TIME2})) {
      currentDecoration.setPeriod(Long.parseLong(chars.trim()));
    } else if (tokenPath(new int[]{TAG_THEME, TAG_SOUND, TAG_NAME})) {
      currentDecoration.setKey(chars);
    } else if (tokenPath(new int[]{TAG_THEME, TAG_SOUND, TAG_FILE})) {
      ((Sound) currentDecoration).setAudioData(readJarEntry(chars));
    } else if (tokenPath(new int[]{TAG_THEME, TAG_SOUND, TAG_REPEAT})) {
      currentDecoration.setLoopCount(Integer.parseInt(chars.trim()));
    } else if (tokenPath(new int[]{TAG_THEME, TAG_SOUND, TAG_TIME1})) {
      currentDecoration.setStartDelay(Long.parseLong(chars.trim()));
    } else if (tokenPath(new int[]{TAG_THEME, TAG_SOUND, TAG_TIME2})) {
      currentDecoration.setPeriod(Long.parseLong(chars.trim()));
    } else if (tokenPath(new int[]{TAG_THEME, TAG_EFFECT, TAG_NAME})) {
      currentDecoration.setKey(chars);
    } else if (tokenPath(new int[]{TAG_THEME, TAG_EFFECT, TAG_TYPE})) {
      ((Effect) currentDecoration).setType(chars.trim());
    } else if (tokenPath(new int[]{TAG_THEME, TAG_EFFECT, TAG_PARAM1})) {
      ((Effect) currentDecoration).setSoundPath(chars.trim());
    } else if (tokenPath(new int[]{TAG_THEME, TAG_EFFECT, TAG_PARAM2})) {
      ((Effect) currentDecoration).setParameter(chars.trim());
    } else if (tokenPath(new int[]{TAG_THEME, TAG_FRAME, TAG_NAME})) {
      currentFrame.setTriggerKey(chars);
    } else if (tokenPath(new int[]{TAG_THEME, TAG_FRAME, TAG_ID})) {
      currentFrame.setFrameName(chars);
    } else if (tokenPath(new int[]{TAG_THEME, TAG_FRAME, TAG_DECORATION})) {
      currentFrame.setDecorationKey(chars);
    } else if (tokenPath(new int[]{TAG_THEME, TAG_FRAME, TAG_TIMELINE})) {
      currentFrame.setTimelineKey(chars);
    } else if (tokenPath(new int[]{TAG_THEME, TAG_NUDGE, TAG_NAME})) {
      currentFrame.setTriggerKey(chars);
    } else if (tokenPath(new int[]{TAG_THEME, TAG_NUDGE, TAG_ID})) {
      currentFrame.setFrameName(chars);
    } else if (tokenPath(new int[]{TAG_THEME, TAG_NUDGE, TAG_DECORATION})) {
      currentFrame.setDecorationKey(chars);
    } else if (tokenPath(new int[]{TAG_THEME, TAG_NUDGE, TAG_TIMELINE})) {
      currentFrame.setTimelineKey(chars);
    } else if (tokenPath(new int[]{TAG_THEME, TAG_TIMELINE, TAG_NAME})) {
      currentTimeline.setName(chars);
    } else if (tokenPath(new int[]{TAG_THEME, TAG_TIMELINE, TAG_TRIGGER})) {
      // Each trigger element appends a name. Order and duplicates are kept, and TimelineInstance
      // plays the triggers in this order.
      currentTimeline.addTriggerName(chars);
    } else if (tokenPath(new int[]{TAG_THEME, TAG_TRIGGER, TAG_NAME})) {
      currentTrigger.setName(chars);
    } else if (tokenPath(new int[]{TAG_THEME, TAG_TRIGGER, TAG_TIME1})) {
      // For triggers, time1 and time2 are the minimum and maximum delays; for decorations they are
      // the start and end delays.
      currentTrigger.setMinDelay(Long.parseLong(chars.trim()));
    } else if (tokenPath(new int[]{TAG_THEME, TAG_TRIGGER, TAG_TIME2})) {
      currentTrigger.setMaxDelay(Long.parseLong(chars.trim()));
    } else if (tokenPath(new int[]{TAG_THEME, TAG_TRIGGER, TAG_REPEAT})) {
      // A repeat of 0 makes TimelineInstance repeat the trigger indefinitely.
      currentTrigger.setRepeatCount(Integer.parseInt(chars.trim()));
    }
  }
}

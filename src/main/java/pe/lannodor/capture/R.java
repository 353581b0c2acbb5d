package pe.lannodor.capture;

public final class R {
  private R() { }
  public static final class style { public static int Theme_LannoDor = 0x7f020000; private style() { } }
  public static final class drawable { public static int ic_capture = 0x7f010000; private drawable() { } }
  public static final class xml { public static int data_extraction_rules = 0x7f030000; private xml() { } }
}

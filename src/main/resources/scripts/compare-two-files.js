// Writes two small files to a temporary folder and compares them.
var Files = java.nio.file.Files;
var dir = Files.createTempDirectory("garmedor-sample");
var left = dir.resolve("left.txt"), right = dir.resolve("right.txt");
Files.writeString(left, "apples\npears\nplums\ncherries\n");
Files.writeString(right, "apples\npeaches\nplums\ncherries\nfigs\n");
var doc = compare(left.toString(), right.toString());
print("Opened", doc.displayName(), "from", dir);

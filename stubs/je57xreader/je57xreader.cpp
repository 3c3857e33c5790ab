// Stands in for je57xreader, the native E57 reader library that E57Reader calls and that cannot
// be had. It reads E57 files (ASTM E2807) itself: the 48-byte file header, 1024-byte pages
// (1020 data bytes and a CRC-32C), the XML section (parsed with Xerces-C), CompressedVector
// sections (data packets, one bytestream per prototype field, bit-packed Integer/ScaledInteger,
// single/double Float) and Blob sections holding images. The structs below mirror the Java
// Structures of co.melnoria.e57.structs member by member (alignment 8, Bool = int32_t).

#include <xercesc/dom/DOM.hpp>
#include <xercesc/framework/MemBufInputSource.hpp>
#include <xercesc/parsers/XercesDOMParser.hpp>
#include <xercesc/util/PlatformUtils.hpp>
#include <xercesc/util/TransService.hpp>

#include <algorithm>
#include <cerrno>
#include <cfloat>
#include <cmath>
#include <cstddef>
#include <cstdint>
#include <cstdio>
#include <cstring>
#include <map>
#include <memory>
#include <mutex>
#include <stdexcept>
#include <string>
#include <unordered_set>
#include <vector>

#include <sys/stat.h>

extern "C" {

struct Response { int32_t code; const char *message; };
struct E57DateTime { double value; int32_t atomicClock; };
struct Quaternion { double w, x, y, z; };
struct Translation { double x, y, z; };
struct RigidBodyTransform { Quaternion rotation; Translation translation; };
struct IndexBounds { int64_t rowMinimum, rowMaximum, columnMinimum, columnMaximum, returnMinimum, returnMaximum; };
struct CartesianBounds { double xMinimum, xMaximum, yMinimum, yMaximum, zMinimum, zMaximum; };
struct SphericalBounds { double rangeMinimum, rangeMaximum, elevationMinimum, elevationMaximum, azimuthStart, azimuthEnd; };
struct IntensityLimits { double intensityMinimum, intensityMaximum; };
struct ColorLimits {
  double colorRedMinimum, colorRedMaximum, colorGreenMinimum, colorGreenMaximum, colorBlueMinimum, colorBlueMaximum;
};
struct PointFields {
  int32_t cartesianXField, cartesianYField, cartesianZField, cartesianInvalidStateField;
  int32_t sphericalRangeField, sphericalAzimuthField, sphericalElevationField, sphericalInvalidStateField;
  double pointRangeMinimum, pointRangeMaximum, pointRangeScale, angleMinimum, angleMaximum, angleScale;
  int32_t rowIndexField; uint32_t rowIndexMaximum;
  int32_t columnIndexField; uint32_t columnIndexMaximum;
  int32_t intensityField, intensityInvalidField;
  double intensityScale;
  int32_t colorRedField, colorGreenField, colorBlueField, colorInvalidField;
};
struct Data3D {
  int index; const char *name; const char *guid; E57DateTime date;
  int64_t image2DCount, pointCount;
  RigidBodyTransform pose;
  IndexBounds indexBounds; CartesianBounds cartesianBounds; SphericalBounds sphericalBounds;
  IntensityLimits intensityLimits; ColorLimits colorLimits;
  PointFields pointFields;
};
struct Root {
  const char *formatName; const char *guid; uint32_t versionMajor, versionMinor; const char *e57LibraryVersion;
  E57DateTime creationDateTime; int64_t data3DSize, images2DSize; const char *coordinateMetadata;
};
struct Point {
  int32_t rowIndex, columnIndex;
  float cartesianX, cartesianY, cartesianZ; int8_t cartesianInvalidState;
  float sphericalRange, sphericalAzimuth, sphericalElevation; int8_t sphericalInvalidState;
  int16_t colorRed, colorGreen, colorBlue;
  int32_t overlap;
};
struct Image2D {
  int index; const char *name, *guid, *description; E57DateTime dateTime;
  const char *vendor, *model, *serialNumber, *softwareVersion;
  int32_t width, height; int64_t rowCount, columnCount, imageSize;
  RigidBodyTransform pose;
};
struct AnalyzeRequest {
  float northDeltaXTolerance, northDeltaZToleranceUp, northDeltaZToleranceDown;
  int32_t northAlgorithm, northPointChoice, dump;
};
struct North { int32_t rowIndex, columnIndex; float cartesianX, cartesianY, cartesianZ; };
struct ElevationRange { int32_t topEdge, bottomEdge; float minimum, maximum; };
struct Stripe { int32_t begin, end; };
struct Overlap { Stripe primary, secondary; };
struct Overlaps { Overlap edgeOverlap, middleOverlap; };
struct SphericalData { ElevationRange elevationRange; Overlaps overlaps; };
struct AnalyzeResult { int32_t reverseX, reverseY, regularY; North north; SphericalData sphericalData; };

}  // extern "C"

// Offsets as the Java layouts give them (each member at a multiple of its alignment, at most 8).
static_assert(sizeof(Response) == 16 && sizeof(E57DateTime) == 16 && sizeof(RigidBodyTransform) == 56, "layout");
static_assert(sizeof(PointFields) == 128 && offsetof(PointFields, pointRangeMinimum) == 32
    && offsetof(PointFields, rowIndexField) == 80 && offsetof(PointFields, intensityScale) == 104, "layout");
static_assert(offsetof(Data3D, name) == 8 && offsetof(Data3D, date) == 24 && offsetof(Data3D, image2DCount) == 40
    && offsetof(Data3D, pose) == 56 && offsetof(Data3D, indexBounds) == 112 && offsetof(Data3D, intensityLimits) == 256
    && offsetof(Data3D, pointFields) == 320 && sizeof(Data3D) == 448, "layout");
static_assert(offsetof(Root, versionMajor) == 16 && offsetof(Root, creationDateTime) == 32
    && offsetof(Root, coordinateMetadata) == 64 && sizeof(Root) == 72, "layout");
static_assert(offsetof(Point, cartesianInvalidState) == 20 && offsetof(Point, sphericalRange) == 24
    && offsetof(Point, sphericalInvalidState) == 36 && offsetof(Point, colorRed) == 38
    && offsetof(Point, overlap) == 44 && sizeof(Point) == 48, "layout");
static_assert(offsetof(Image2D, dateTime) == 32 && offsetof(Image2D, vendor) == 48 && offsetof(Image2D, width) == 80
    && offsetof(Image2D, rowCount) == 88 && offsetof(Image2D, pose) == 112 && sizeof(Image2D) == 168, "layout");
static_assert(sizeof(AnalyzeRequest) == 24 && offsetof(AnalyzeResult, north) == 12
    && offsetof(AnalyzeResult, sphericalData) == 32 && sizeof(AnalyzeResult) == 80, "layout");

namespace {

const double PI = 3.14159265358979323846;

// ---------------------------------------------------------------------------------------------
// Strings handed to Java stay alive for the life of the process.

std::mutex poolMutex;

const char *keep(const std::string &s) {
  static std::unordered_set<std::string> pool;
  std::lock_guard<std::mutex> lock(poolMutex);
  return pool.insert(s).first->c_str();
}

Response ok() { return Response{0, nullptr}; }
Response fail(const std::string &message) { return Response{1, keep(message)}; }

struct E57Error : std::runtime_error {
  using std::runtime_error::runtime_error;
};

// ---------------------------------------------------------------------------------------------
// Paged file: 1024-byte physical pages, 1020 logical bytes each, CRC-32C (big-endian) at the end.

const uint64_t PAGE = 1024, DATA = 1020;

uint32_t crc32c(const uint8_t *p, size_t n) {
  static uint32_t table[256];
  static std::once_flag once;
  std::call_once(once, [] {
    for (uint32_t i = 0; i < 256; i++) {
      uint32_t c = i;
      for (int k = 0; k < 8; k++) c = (c & 1) ? (c >> 1) ^ 0x82F63B78u : c >> 1;
      table[i] = c;
    }
  });
  uint32_t c = 0xFFFFFFFFu;
  while (n--) c = table[(c ^ *p++) & 0xFF] ^ (c >> 8);
  return c ^ 0xFFFFFFFFu;
}

uint64_t toLogical(uint64_t physical) {
  if (physical % PAGE >= DATA) throw E57Error("offset " + std::to_string(physical) + " lies in a page checksum");
  return physical / PAGE * DATA + physical % PAGE;
}

template <typename T> T le(const uint8_t *p) {
  T v = 0;
  for (size_t i = 0; i < sizeof(T); i++) v |= static_cast<T>(p[i]) << (8 * i);
  return v;
}

class PagedFile {
 public:
  explicit PagedFile(const std::string &path) : path_(path) {
    struct stat st;
    if (stat(path.c_str(), &st) != 0) throw E57Error("Cannot open file '" + path + "': " + std::strerror(errno));
    if (!S_ISREG(st.st_mode)) throw E57Error("Not a regular file: '" + path + "'");
    file_ = std::fopen(path.c_str(), "rb");
    if (!file_) throw E57Error("Cannot open file '" + path + "': " + std::strerror(errno));
    length_ = static_cast<uint64_t>(st.st_size);
  }
  ~PagedFile() { if (file_) std::fclose(file_); }
  PagedFile(const PagedFile &) = delete;
  PagedFile &operator=(const PagedFile &) = delete;

  uint64_t length() const { return length_; }

  bool startsWith(const char *signature) {
    char head[8] = {};
    return fseeko(file_, 0, SEEK_SET) == 0 && std::fread(head, 1, 8, file_) == 8 && std::memcmp(head, signature, 8) == 0;
  }

  void read(uint64_t logical, uint8_t *dst, uint64_t n) {
    while (n > 0) {
      uint64_t page = logical / DATA, at = logical % DATA, take = std::min(n, DATA - at);
      loadPage(page);
      std::memcpy(dst, page_ + at, take);
      dst += take; logical += take; n -= take;
    }
  }

  std::vector<uint8_t> read(uint64_t logical, uint64_t n) {
    std::vector<uint8_t> out(n);
    read(logical, out.data(), n);
    return out;
  }

 private:
  void loadPage(uint64_t page) {
    if (page == current_) return;
    if ((page + 1) * PAGE > length_) throw E57Error("Read past the end of '" + path_ + "'");
    if (fseeko(file_, static_cast<off_t>(page * PAGE), SEEK_SET) != 0 || std::fread(page_, 1, PAGE, file_) != PAGE)
      throw E57Error("Cannot read page " + std::to_string(page) + " of '" + path_ + "'");
    uint32_t stored = (uint32_t(page_[DATA]) << 24) | (uint32_t(page_[DATA + 1]) << 16)
        | (uint32_t(page_[DATA + 2]) << 8) | uint32_t(page_[DATA + 3]);
    if (stored != crc32c(page_, DATA)) {
      current_ = UINT64_MAX;
      throw E57Error("Bad checksum in page " + std::to_string(page) + " of '" + path_ + "'");
    }
    current_ = page;
  }

  std::string path_;
  std::FILE *file_ = nullptr;
  uint64_t length_ = 0;
  uint64_t current_ = UINT64_MAX;
  uint8_t page_[PAGE];
};

// ---------------------------------------------------------------------------------------------
// XML section, turned into a small tree.

struct Node {
  std::string name, text;
  std::map<std::string, std::string> attr;
  std::vector<Node> kids;

  const Node *child(const std::string &n) const {
    for (const Node &k : kids) if (k.name == n) return &k;
    return nullptr;
  }
  std::string type() const { auto it = attr.find("type"); return it == attr.end() ? "" : it->second; }
  std::string at(const std::string &a, const std::string &def = "") const {
    auto it = attr.find(a);
    return it == attr.end() ? def : it->second;
  }
  // Value of an Integer, ScaledInteger or Float element.
  double value() const {
    std::string t = type();
    if (t == "Integer") return text.empty() ? 0.0 : static_cast<double>(std::stoll(text));
    if (t == "ScaledInteger")
      return (text.empty() ? 0.0 : static_cast<double>(std::stoll(text))) * std::stod(at("scale", "1"))
          + std::stod(at("offset", "0"));
    if (t == "Float") return text.empty() ? 0.0 : std::stod(text);
    throw E57Error("Element '" + name + "' of type '" + t + "' is not a number");
  }
  double num(const std::string &n, double def) const { const Node *c = child(n); return c ? c->value() : def; }
  std::string str(const std::string &n) const { const Node *c = child(n); return c ? c->text : ""; }
};

std::string utf8(const XMLCh *s) {
  if (!s) return "";
  xercesc::TranscodeToStr t(s, "UTF-8");
  return std::string(reinterpret_cast<const char *>(t.str()), t.length());
}

std::string trim(const std::string &s) {
  size_t b = s.find_first_not_of(" \t\r\n"), e = s.find_last_not_of(" \t\r\n");
  return b == std::string::npos ? "" : s.substr(b, e - b + 1);
}

void convert(const xercesc::DOMElement *e, Node &n) {
  n.name = utf8(e->getTagName());
  const xercesc::DOMNamedNodeMap *attrs = e->getAttributes();
  for (XMLSize_t i = 0; i < attrs->getLength(); i++)
    n.attr[utf8(attrs->item(i)->getNodeName())] = utf8(attrs->item(i)->getNodeValue());
  for (const xercesc::DOMElement *c = e->getFirstElementChild(); c; c = c->getNextElementSibling()) {
    n.kids.emplace_back();
    convert(c, n.kids.back());
  }
  if (n.kids.empty()) {
    std::string text = utf8(e->getTextContent());
    n.text = n.type() == "String" ? text : trim(text);
  }
}

Node parseXml(const std::vector<uint8_t> &xml, const std::string &path) {
  static std::once_flag once;
  std::call_once(once, [] { xercesc::XMLPlatformUtils::Initialize(); });
  xercesc::XercesDOMParser parser;
  parser.setValidationScheme(xercesc::XercesDOMParser::Val_Never);
  parser.setDoNamespaces(false);
  parser.setLoadExternalDTD(false);
  xercesc::MemBufInputSource source(xml.data(), xml.size(), "e57");
  parser.parse(source);
  const xercesc::DOMDocument *doc = parser.getDocument();
  if (parser.getErrorCount() > 0 || !doc || !doc->getDocumentElement())
    throw E57Error("Bad XML section in '" + path + "'");
  Node root;
  convert(doc->getDocumentElement(), root);
  if (root.name != "e57Root") throw E57Error("No e57Root in '" + path + "'");
  return root;
}

// ---------------------------------------------------------------------------------------------
// An E57 file: header, XML tree, scans (data3D) and images (images2D).

struct E57File {
  std::string path;
  std::unique_ptr<PagedFile> io;
  Node root;
  std::vector<const Node *> scans, images;

  explicit E57File(const std::string &p) : path(p), io(new PagedFile(p)) {
    if (io->length() < PAGE || !io->startsWith("ASTM-E57")) throw E57Error("Not an E57 file: '" + p + "'");
    uint8_t h[48];
    io->read(0, h, sizeof h);
    uint64_t xmlOffset = le<uint64_t>(h + 24), xmlLength = le<uint64_t>(h + 32), pageSize = le<uint64_t>(h + 40);
    if (le<uint32_t>(h + 8) != 1 || pageSize != PAGE) throw E57Error("Unsupported E57 version or page size in '" + p + "'");
    root = parseXml(io->read(toLogical(xmlOffset), xmlLength), p);
    if (const Node *d = root.child("data3D")) for (const Node &k : d->kids) scans.push_back(&k);
    if (const Node *d = root.child("images2D")) for (const Node &k : d->kids) images.push_back(&k);
  }

  const Node &scan(int64_t index) const {
    if (index < 0 || index >= static_cast<int64_t>(scans.size()))
      throw E57Error("Scan index " + std::to_string(index) + " out of range (" + std::to_string(scans.size())
          + " scans) in '" + path + "'");
    return *scans[index];
  }

  std::vector<uint8_t> blob(const Node &b) {
    uint64_t start = toLogical(std::stoull(b.at("fileOffset", "0"))), length = std::stoull(b.at("length", "0"));
    uint8_t h[16];
    io->read(start, h, sizeof h);
    if (h[0] != 0 || le<uint64_t>(h + 8) < length + 16) throw E57Error("Bad blob section in '" + path + "'");
    return io->read(start + 16, length);
  }
};

// One prototype field of a CompressedVector.
struct Field {
  std::string name, type;
  int64_t imin = INT64_MIN, imax = INT64_MAX;
  double scale = 1, offset = 0, fmin = -HUGE_VAL, fmax = HUGE_VAL;
  bool single = false;

  explicit Field(const Node &n) : name(n.name), type(n.type()) {
    if (type == "Integer" || type == "ScaledInteger") {
      imin = std::stoll(n.at("minimum", std::to_string(INT64_MIN)));
      imax = std::stoll(n.at("maximum", std::to_string(INT64_MAX)));
      scale = std::stod(n.at("scale", "1"));
      offset = std::stod(n.at("offset", "0"));
      fmin = imin * scale + offset;
      fmax = imax * scale + offset;
    } else if (type == "Float") {
      single = n.at("precision") == "single";
      double limit = single ? FLT_MAX : HUGE_VAL;
      fmin = n.attr.count("minimum") ? std::stod(n.at("minimum")) : -limit;
      fmax = n.attr.count("maximum") ? std::stod(n.at("maximum")) : limit;
    } else {
      throw E57Error("Unsupported prototype field '" + name + "' of type '" + type + "'");
    }
  }
  bool bounded() const { return std::isfinite(fmin) && std::isfinite(fmax) && std::fabs(fmax) < 1e300; }
  int bits() const {
    uint64_t range = static_cast<uint64_t>(imax) - static_cast<uint64_t>(imin);
    int b = 0;
    while (b < 64 && (range >> b) != 0) b++;
    return b;
  }

  std::vector<double> decode(const std::vector<uint8_t> &s, uint64_t count) const {
    std::vector<double> out(count);
    if (type == "Float") {
      size_t size = single ? 4 : 8;
      if (s.size() < count * size) throw E57Error("Bytestream of '" + name + "' is too short");
      for (uint64_t i = 0; i < count; i++) {
        if (single) { uint32_t u = le<uint32_t>(&s[i * 4]); float f; std::memcpy(&f, &u, 4); out[i] = f; }
        else { uint64_t u = le<uint64_t>(&s[i * 8]); double d; std::memcpy(&d, &u, 8); out[i] = d; }
      }
      return out;
    }
    int b = bits();
    if (s.size() * 8 < count * static_cast<uint64_t>(b)) throw E57Error("Bytestream of '" + name + "' is too short");
    uint64_t pos = 0;
    for (uint64_t i = 0; i < count; i++) {
      uint64_t raw = 0;
      for (int got = 0; got < b;) {
        int off = static_cast<int>(pos & 7), take = std::min(8 - off, b - got);
        raw |= static_cast<uint64_t>((s[pos >> 3] >> off) & ((1u << take) - 1)) << got;
        got += take; pos += take;
      }
      int64_t v = static_cast<int64_t>(static_cast<uint64_t>(imin) + raw);
      out[i] = type == "ScaledInteger" ? v * scale + offset : static_cast<double>(v);
    }
    return out;
  }
};

std::vector<Field> prototype(const Node &scan) {
  std::vector<Field> fields;
  const Node *points = scan.child("points");
  const Node *proto = points ? points->child("prototype") : nullptr;
  if (!proto) return fields;
  for (const Node &k : proto->kids) fields.emplace_back(k);
  return fields;
}

const Field *find(const std::vector<Field> &fields, const std::string &name) {
  for (const Field &f : fields) if (f.name == name) return &f;
  return nullptr;
}

// Reads the CompressedVector section of a scan: every field's values, in prototype order.
std::vector<std::vector<double>> readPoints(E57File &file, const Node &scan, const std::vector<Field> &fields) {
  const Node *points = scan.child("points");
  if (!points) throw E57Error("Scan has no points in '" + file.path + "'");
  uint64_t count = std::stoull(points->at("recordCount", "0"));
  std::vector<std::vector<uint8_t>> streams(fields.size());
  if (count > 0) {
    uint64_t start = toLogical(std::stoull(points->at("fileOffset", "0")));
    uint8_t h[32];
    file.io->read(start, h, sizeof h);
    uint64_t length = le<uint64_t>(h + 8);
    if (h[0] != 1 || length < 32) throw E57Error("Bad CompressedVector section in '" + file.path + "'");
    std::vector<uint8_t> section = file.io->read(start, length);
    uint64_t pos = toLogical(le<uint64_t>(h + 16)) - start;
    while (pos + 6 <= length) {
      const uint8_t *p = &section[pos];
      uint64_t size = le<uint16_t>(p + 2) + 1ull;
      if (pos + size > length || p[0] > 2) throw E57Error("Bad packet in '" + file.path + "'");
      if (p[0] == 1) {
        size_t n = le<uint16_t>(p + 4), at = 6 + 2 * n;
        if (n != fields.size()) throw E57Error("Packet bytestream count differs from the prototype in '" + file.path + "'");
        for (size_t i = 0; i < n; i++) {
          size_t len = le<uint16_t>(p + 6 + 2 * i);
          if (at + len > size) throw E57Error("Bad packet in '" + file.path + "'");
          streams[i].insert(streams[i].end(), p + at, p + at + len);
          at += len;
        }
      }
      pos += size;
    }
  }
  std::vector<std::vector<double>> values;
  for (size_t i = 0; i < fields.size(); i++) {
    values.push_back(fields[i].decode(streams[i], count));
    std::vector<uint8_t>().swap(streams[i]);
  }
  return values;
}

// ---------------------------------------------------------------------------------------------
// Filling the structs.

E57DateTime dateOf(const Node *n) {
  E57DateTime d{0, 0};
  if (n) { d.value = n->num("dateTimeValue", 0); d.atomicClock = static_cast<int32_t>(n->num("isAtomicClockReferenced", 0)); }
  return d;
}

RigidBodyTransform poseOf(const Node *n) {
  RigidBodyTransform t{{1, 0, 0, 0}, {0, 0, 0}};
  const Node *r = n ? n->child("rotation") : nullptr, *tr = n ? n->child("translation") : nullptr;
  if (r) t.rotation = Quaternion{r->num("w", 1), r->num("x", 0), r->num("y", 0), r->num("z", 0)};
  if (tr) t.translation = Translation{tr->num("x", 0), tr->num("y", 0), tr->num("z", 0)};
  return t;
}

// min/max of a limits structure, else of the prototype field, else (0, 0): open then takes the span of the values.
void limits(const Node &scan, const char *group, const std::string &lo, const std::string &hi, const Field *f,
            double &min, double &max) {
  const Node *g = scan.child(group);
  if (g && g->child(lo) && g->child(hi)) { min = g->num(lo, 0); max = g->num(hi, 0); }
  else if (f && f->bounded()) { min = f->fmin; max = f->fmax; }
  else { min = max = 0; }
}

void fillData3D(const E57File &file, int index, Data3D *d) {
  const Node &s = file.scan(index);
  std::vector<Field> fields = prototype(s);
  auto has = [&](const char *n) { return find(fields, n) != nullptr ? 1 : 0; };
  std::memset(d, 0, sizeof *d);
  d->index = index;
  d->name = keep(s.str("name"));
  d->guid = keep(s.str("guid"));
  d->date = dateOf(s.child("acquisitionStart"));
  for (const Node *img : file.images) if (d->guid[0] && img->str("associatedData3DGuid") == d->guid) d->image2DCount++;
  const Node *points = s.child("points");
  d->pointCount = points ? std::stoll(points->at("recordCount", "0")) : 0;
  d->pose = poseOf(s.child("pose"));

  IndexBounds &ib = d->indexBounds;
  const Node *b = s.child("indexBounds");
  const Field *row = find(fields, "rowIndex"), *col = find(fields, "columnIndex"), *ret = find(fields, "returnIndex");
  auto bound = [&](const char *n, const Field *f, bool low) -> int64_t {
    if (b && b->child(n)) return static_cast<int64_t>(b->num(n, 0));
    return f ? (low ? f->imin : f->imax) : 0;
  };
  ib = IndexBounds{bound("rowMinimum", row, true), bound("rowMaximum", row, false),
                   bound("columnMinimum", col, true), bound("columnMaximum", col, false),
                   bound("returnMinimum", ret, true), bound("returnMaximum", ret, false)};
  if (const Node *c = s.child("cartesianBounds"))
    d->cartesianBounds = CartesianBounds{c->num("xMinimum", 0), c->num("xMaximum", 0), c->num("yMinimum", 0),
                                         c->num("yMaximum", 0), c->num("zMinimum", 0), c->num("zMaximum", 0)};
  if (const Node *c = s.child("sphericalBounds"))
    d->sphericalBounds = SphericalBounds{c->num("rangeMinimum", 0), c->num("rangeMaximum", 0),
                                         c->num("elevationMinimum", 0), c->num("elevationMaximum", 0),
                                         c->num("azimuthStart", 0), c->num("azimuthEnd", 0)};
  limits(s, "intensityLimits", "intensityMinimum", "intensityMaximum", find(fields, "intensity"),
         d->intensityLimits.intensityMinimum, d->intensityLimits.intensityMaximum);
  ColorLimits &cl = d->colorLimits;
  limits(s, "colorLimits", "colorRedMinimum", "colorRedMaximum", find(fields, "colorRed"), cl.colorRedMinimum, cl.colorRedMaximum);
  limits(s, "colorLimits", "colorGreenMinimum", "colorGreenMaximum", find(fields, "colorGreen"), cl.colorGreenMinimum, cl.colorGreenMaximum);
  limits(s, "colorLimits", "colorBlueMinimum", "colorBlueMaximum", find(fields, "colorBlue"), cl.colorBlueMinimum, cl.colorBlueMaximum);

  PointFields &pf = d->pointFields;
  pf.cartesianXField = has("cartesianX"); pf.cartesianYField = has("cartesianY"); pf.cartesianZField = has("cartesianZ");
  pf.cartesianInvalidStateField = has("cartesianInvalidState");
  pf.sphericalRangeField = has("sphericalRange"); pf.sphericalAzimuthField = has("sphericalAzimuth");
  pf.sphericalElevationField = has("sphericalElevation"); pf.sphericalInvalidStateField = has("sphericalInvalidState");
  auto scaleOf = [](const Field *f) { return !f ? 0.0 : f->type == "ScaledInteger" ? f->scale : f->type == "Integer" ? 1.0 : 0.0; };
  const Field *range = find(fields, "cartesianX") ? find(fields, "cartesianX") : find(fields, "sphericalRange");
  if (range) { pf.pointRangeMinimum = range->fmin; pf.pointRangeMaximum = range->fmax; pf.pointRangeScale = scaleOf(range); }
  if (const Field *a = find(fields, "sphericalAzimuth")) { pf.angleMinimum = a->fmin; pf.angleMaximum = a->fmax; pf.angleScale = scaleOf(a); }
  pf.rowIndexField = row ? 1 : 0;
  pf.rowIndexMaximum = row ? static_cast<uint32_t>(row->imax) : 0;
  pf.columnIndexField = col ? 1 : 0;
  pf.columnIndexMaximum = col ? static_cast<uint32_t>(col->imax) : 0;
  pf.intensityField = has("intensity"); pf.intensityInvalidField = has("isIntensityInvalid");
  pf.intensityScale = scaleOf(find(fields, "intensity"));
  pf.colorRedField = has("colorRed"); pf.colorGreenField = has("colorGreen"); pf.colorBlueField = has("colorBlue");
  pf.colorInvalidField = has("isColorInvalid");
}

void fillRoot(const E57File &file, Root *r) {
  const Node &n = file.root;
  r->formatName = keep(n.str("formatName"));
  r->guid = keep(n.str("guid"));
  r->versionMajor = static_cast<uint32_t>(n.num("versionMajor", 0));
  r->versionMinor = static_cast<uint32_t>(n.num("versionMinor", 0));
  r->e57LibraryVersion = keep(n.str("e57LibraryVersion"));
  r->creationDateTime = dateOf(n.child("creationDateTime"));
  r->data3DSize = static_cast<int64_t>(file.scans.size());
  r->images2DSize = static_cast<int64_t>(file.images.size());
  r->coordinateMetadata = keep(n.str("coordinateMetadata"));
}

const char *REPS[] = {"pinholeRepresentation", "sphericalRepresentation", "cylindricalRepresentation",
                      "visualReferenceRepresentation"};

const Node *representation(const Node &image) {
  for (const char *r : REPS) if (const Node *n = image.child(r)) return n;
  return nullptr;
}

const Node *imageBlob(const Node &image) {
  const Node *rep = representation(image);
  if (!rep) return nullptr;
  const Node *b = rep->child("jpegImage");
  return b ? b : rep->child("pngImage");
}

// ---------------------------------------------------------------------------------------------
// The open scan: every point decoded once, so that get_point is a read-only lookup.

struct Pt {
  float x, y, z, range, azimuth, elevation, intensity, red, green, blue;
  int32_t row, col;
  int8_t cartesianInvalid, sphericalInvalid;
};

struct OpenScan {
  std::unique_ptr<E57File> file;
  Data3D data;
  std::vector<Pt> points;
  std::vector<int> images;  // positions in images2D of the images of this scan
  bool color = false, intensity = false;
};

std::unique_ptr<OpenScan> current;
int32_t colorPriority = 0;

void openScan(const std::string &path, int index) {
  std::unique_ptr<OpenScan> o(new OpenScan());
  o->file.reset(new E57File(path));
  fillData3D(*o->file, index, &o->data);
  const Node &s = o->file->scan(index);
  std::vector<Field> fields = prototype(s);
  std::vector<std::vector<double>> v = readPoints(*o->file, s, fields);
  auto column = [&](const char *n) -> const std::vector<double> * {
    for (size_t i = 0; i < fields.size(); i++) if (fields[i].name == n) return &v[i];
    return nullptr;
  };
  const std::vector<double> *x = column("cartesianX"), *y = column("cartesianY"), *z = column("cartesianZ"),
      *r = column("sphericalRange"), *az = column("sphericalAzimuth"), *el = column("sphericalElevation"),
      *ci = column("cartesianInvalidState"), *si = column("sphericalInvalidState"), *in = column("intensity"),
      *cr = column("colorRed"), *cg = column("colorGreen"), *cb = column("colorBlue"),
      *row = column("rowIndex"), *col = column("columnIndex");
  bool cartesian = x && y && z, spherical = r && az && el;
  if (!cartesian && !spherical) throw E57Error("Scan " + std::to_string(index) + " has no complete coordinates in '" + path + "'");
  o->color = cr && cg && cb;
  o->intensity = in != nullptr;
  size_t n = static_cast<size_t>(o->data.pointCount);
  o->points.resize(n);
  for (size_t i = 0; i < n; i++) {
    Pt &p = o->points[i];
    double px = 0, py = 0, pz = 0, pr = 0, pa = 0, pe = 0;
    if (cartesian) {
      px = (*x)[i]; py = (*y)[i]; pz = (*z)[i];
    }
    if (spherical) {
      pr = (*r)[i]; pa = (*az)[i]; pe = (*el)[i];
    } else {
      pr = std::sqrt(px * px + py * py + pz * pz);
      pa = std::atan2(py, px);
      pe = pr > 0 ? std::asin(std::max(-1.0, std::min(1.0, pz / pr))) : 0;
    }
    if (!cartesian) {
      px = pr * std::cos(pe) * std::cos(pa); py = pr * std::cos(pe) * std::sin(pa); pz = pr * std::sin(pe);
    }
    p.x = float(px); p.y = float(py); p.z = float(pz);
    p.range = float(pr); p.azimuth = float(pa); p.elevation = float(pe);
    p.intensity = in ? float((*in)[i]) : 0;
    p.red = cr ? float((*cr)[i]) : 0; p.green = cg ? float((*cg)[i]) : 0; p.blue = cb ? float((*cb)[i]) : 0;
    p.row = row ? int32_t((*row)[i]) : 0;
    p.col = col ? int32_t((*col)[i]) : 0;
    int8_t c = ci ? int8_t((*ci)[i]) : 0, sp = si ? int8_t((*si)[i]) : 0;
    p.cartesianInvalid = ci ? c : sp;
    p.sphericalInvalid = si ? sp : c;
  }
  // Limits that neither the scan nor its prototype give come from the values themselves.
  auto span = [&](const std::vector<double> *vals, double &lo, double &hi) {
    if (!vals || lo != hi || vals->empty()) return;
    auto mm = std::minmax_element(vals->begin(), vals->end());
    lo = *mm.first; hi = *mm.second;
  };
  span(in, o->data.intensityLimits.intensityMinimum, o->data.intensityLimits.intensityMaximum);
  span(cr, o->data.colorLimits.colorRedMinimum, o->data.colorLimits.colorRedMaximum);
  span(cg, o->data.colorLimits.colorGreenMinimum, o->data.colorLimits.colorGreenMaximum);
  span(cb, o->data.colorLimits.colorBlueMinimum, o->data.colorLimits.colorBlueMaximum);
  for (size_t i = 0; i < o->file->images.size(); i++)
    if (o->data.guid[0] && o->file->images[i]->str("associatedData3DGuid") == o->data.guid) o->images.push_back(int(i));
  current = std::move(o);
}

int16_t scaled(double v, double lo, double hi) {
  double s = hi > lo ? (v - lo) * 255.0 / (hi - lo) : v;
  return static_cast<int16_t>(std::lround(std::max(0.0, std::min(255.0, s))));
}

bool valid(const Pt &p) { return p.cartesianInvalid == 0 && p.sphericalInvalid == 0; }

double wrap(double a) {
  while (a > PI) a -= 2 * PI;
  while (a <= -PI) a += 2 * PI;
  return a;
}

North findNorth(const OpenScan &o, const AnalyzeRequest &rq) {
  if (rq.northPointChoice != 0)
    throw E57Error("North point choice " + std::to_string(rq.northPointChoice) + " is not supported");
  North n{-1, -1, 0, 0, 0};
  const Pt *best = nullptr;
  for (const Pt &p : o.points) {
    if (!valid(p) || std::fabs(p.x) > rq.northDeltaXTolerance || p.z < -rq.northDeltaZToleranceDown
        || p.z > rq.northDeltaZToleranceUp) continue;
    if (!best || p.y > best->y) best = &p;
  }
  // Searched in the scan's frame, reported in the file's frame (scan pose applied): the panorama
  // north turn takes it back into the scan's frame.
  const Quaternion &q = o.data.pose.rotation;
  const Translation &t = o.data.pose.translation;
  if (best) n = North{best->row, best->col,
      float(t.x + (1 - 2 * (q.y * q.y + q.z * q.z)) * best->x + 2 * (q.x * q.y - q.w * q.z) * best->y + 2 * (q.x * q.z + q.w * q.y) * best->z),
      float(t.y + 2 * (q.x * q.y + q.w * q.z) * best->x + (1 - 2 * (q.x * q.x + q.z * q.z)) * best->y + 2 * (q.y * q.z - q.w * q.x) * best->z),
      float(t.z + 2 * (q.x * q.z - q.w * q.y) * best->x + 2 * (q.y * q.z + q.w * q.x) * best->y + (1 - 2 * (q.x * q.x + q.y * q.y)) * best->z)};
  return n;
}

// Edge and middle overlaps: columns whose mean azimuth repeats that of an earlier column.
void findOverlaps(const std::vector<int> &cols, const std::vector<double> &az, int width, Overlaps &out) {
  out = Overlaps{{{-1, -1}, {-1, -1}}, {{-1, -1}, {-1, -1}}};
  if (cols.size() < 3) return;
  std::vector<double> steps;
  for (size_t i = 1; i < cols.size(); i++) steps.push_back(std::fabs(wrap(az[cols[i]] - az[cols[i - 1]])) / (cols[i] - cols[i - 1]));
  std::nth_element(steps.begin(), steps.begin() + steps.size() / 2, steps.end());
  double tolerance = steps[steps.size() / 2] / 2;
  if (!(tolerance > 0)) return;
  std::multimap<double, int> seen;
  std::map<int, int> repeats;  // column -> earlier column with the same azimuth
  for (int c : cols) {
    double a = az[c], bestDiff = tolerance;
    int best = -1;
    for (double shift : {-2 * PI, 0.0, 2 * PI})
      for (auto it = seen.lower_bound(a + shift - tolerance); it != seen.end() && it->first < a + shift + tolerance; ++it)
        if (std::fabs(it->first - a - shift) < bestDiff) { bestDiff = std::fabs(it->first - a - shift); best = it->second; }
    if (best >= 0) repeats[c] = best;
    seen.emplace(a, c);
  }
  // Runs of consecutive repeating columns.
  std::vector<std::pair<int, int>> runs;
  for (size_t i = 0; i < cols.size(); i++) {
    if (!repeats.count(cols[i])) continue;
    if (!runs.empty() && runs.back().second == cols[i - 1] && repeats.count(cols[i - 1])) runs.back().second = cols[i];
    else runs.emplace_back(cols[i], cols[i]);
  }
  auto stripes = [&](const std::pair<int, int> &run, Overlap &o) {
    int a = repeats[run.first], b = repeats[run.second];
    o.primary = Stripe{std::min(a, b), std::max(a, b)};
    o.secondary = Stripe{run.first, run.second};
  };
  bool middleFound = false;
  for (const auto &run : runs) {
    if (run.second == cols.back()) stripes(run, out.edgeOverlap);
    else if (!middleFound && std::abs(run.first - width / 2) <= width / 4) { stripes(run, out.middleOverlap); middleFound = true; }
  }
}

void analyzeScan(const OpenScan &o, const AnalyzeRequest &rq, AnalyzeResult &res) {
  res.north = findNorth(o, rq);
  ElevationRange &er = res.sphericalData.elevationRange;
  er = ElevationRange{0, 0, float(-PI / 2), float(PI / 2)};
  int maxRow = 0, maxCol = 0;
  for (const Pt &p : o.points) { maxRow = std::max(maxRow, p.row); maxCol = std::max(maxCol, p.col); }
  std::vector<double> rowSum(maxRow + 1, 0), sinSum(maxCol + 1, 0), cosSum(maxCol + 1, 0);
  std::vector<int64_t> rowCount(maxRow + 1, 0), colCount(maxCol + 1, 0);
  bool any = false;
  for (const Pt &p : o.points) {
    if (!valid(p) || p.row < 0 || p.col < 0) continue;
    if (!any) { er = ElevationRange{p.row, p.row, p.elevation, p.elevation}; any = true; }
    er.topEdge = std::min(er.topEdge, p.row); er.bottomEdge = std::max(er.bottomEdge, p.row);
    er.minimum = std::min(er.minimum, p.elevation); er.maximum = std::max(er.maximum, p.elevation);
    rowSum[p.row] += p.elevation; rowCount[p.row]++;
    sinSum[p.col] += std::sin(p.azimuth); cosSum[p.col] += std::cos(p.azimuth); colCount[p.col]++;
  }
  if (!any) er = ElevationRange{int32_t(o.data.indexBounds.rowMinimum), int32_t(o.data.indexBounds.rowMaximum), float(-PI / 2), float(PI / 2)};
  // Direction of azimuth along the columns and of elevation along the rows.
  std::vector<int> cols;
  std::vector<double> az(maxCol + 1, 0);
  for (int c = 0; c <= maxCol; c++) if (colCount[c]) { cols.push_back(c); az[c] = std::atan2(sinSum[c], cosSum[c]); }
  int up = 0, down = 0;
  for (size_t i = 1; i < cols.size(); i++) (wrap(az[cols[i]] - az[cols[i - 1]]) > 0 ? up : down)++;
  res.reverseX = up > down;
  int rising = 0, falling = 0, last = -1;
  for (int r = 0; r <= maxRow; r++) {
    if (!rowCount[r]) continue;
    if (last >= 0) {
      double d = rowSum[r] / rowCount[r] - rowSum[last] / rowCount[last];
      if (d > 0) rising++; else if (d < 0) falling++;
    }
    last = r;
  }
  res.reverseY = rising > falling;
  res.regularY = falling > rising;
  findOverlaps(cols, az, maxCol + 1, res.sphericalData.overlaps);
}

template <typename F> Response guarded(F f) {
  try {
    f();
    return ok();
  } catch (const std::exception &e) {
    return fail(e.what());
  } catch (const xercesc::XMLException &e) {
    return fail("XML error: " + utf8(e.getMessage()));
  } catch (const xercesc::DOMException &e) {
    return fail("XML error: " + utf8(e.getMessage()));
  } catch (...) {
    return fail("Unknown error");
  }
}

std::string text(const char *s) {
  if (!s) throw E57Error("No path given");
  return s;
}

void requireOpen() {
  if (!current) throw E57Error("No scan is open");
}

const Node &openImage(uint64_t i) {
  requireOpen();
  if (i >= current->images.size())
    throw E57Error("Image " + std::to_string(i) + " out of range (" + std::to_string(current->images.size()) + " images)");
  return *current->file->images[current->images[i]];
}

int32_t hasRep(uint64_t i, const char *rep) {
  if (!current || i >= current->images.size()) return 0;
  return current->file->images[current->images[i]]->child(rep) ? 1 : 0;
}

}  // namespace

// Exported under the names E57Reader looks up; open and close get other C++ names so that they
// do not meet the C library's declarations.
#define API __attribute__((visibility("default")))
#define EXPORT(name) __asm__(#name) API

extern "C" {

API int64_t cpu_id(void) { return 0; }

Response openScanFile(const char *path, int32_t scanIndex) EXPORT(open);
Response openScanFile(const char *path, int32_t scanIndex) {
  return guarded([&] { current.reset(); openScan(text(path), scanIndex); });
}

API int32_t is_open(void) { return current ? 1 : 0; }

void closeScan(void) EXPORT(close);
void closeScan(void) { current.reset(); }

API int32_t set_image_color_priority(int32_t priority) {
  if (priority != 0 && priority != 1) return 0;
  colorPriority = priority;
  return 1;
}

API Response get_data_3D(Data3D *d) {
  return guarded([&] { requireOpen(); *d = current->data; });
}

API Response get_root(Root *r) {
  return guarded([&] { requireOpen(); fillRoot(*current->file, r); });
}

API Response read_root(const char *path, Root *r) {
  return guarded([&] { E57File f(text(path)); fillRoot(f, r); });
}

API Response read_data_3D(const char *path, int32_t index, Data3D *d) {
  return guarded([&] { E57File f(text(path)); fillData3D(f, index, d); });
}

API Response get_point(uint64_t index, Point *out) {
  const OpenScan *o = current.get();
  if (!o) return fail("No scan is open");
  if (index >= o->points.size())
    return fail("Point index " + std::to_string(index) + " out of range (" + std::to_string(o->points.size()) + " points)");
  const Pt &p = o->points[index];
  const ColorLimits &c = o->data.colorLimits;
  const IntensityLimits &l = o->data.intensityLimits;
  Point &q = *out;
  q.rowIndex = p.row; q.columnIndex = p.col;
  q.cartesianX = p.x; q.cartesianY = p.y; q.cartesianZ = p.z; q.cartesianInvalidState = p.cartesianInvalid;
  q.sphericalRange = p.range; q.sphericalAzimuth = p.azimuth; q.sphericalElevation = p.elevation;
  q.sphericalInvalidState = p.sphericalInvalid;
  bool useColor = colorPriority == 0 ? o->color : !o->intensity && o->color;
  if (useColor) {
    q.colorRed = scaled(p.red, c.colorRedMinimum, c.colorRedMaximum);
    q.colorGreen = scaled(p.green, c.colorGreenMinimum, c.colorGreenMaximum);
    q.colorBlue = scaled(p.blue, c.colorBlueMinimum, c.colorBlueMaximum);
  } else {
    q.colorRed = q.colorGreen = q.colorBlue = o->intensity ? scaled(p.intensity, l.intensityMinimum, l.intensityMaximum) : 0;
  }
  q.overlap = 0;
  return ok();
}

API Response analyze(const AnalyzeRequest *request, AnalyzeResult *result) {
  return guarded([&] {
    requireOpen();
    AnalyzeResult r;
    std::memset(&r, 0, sizeof r);
    analyzeScan(*current, *request, r);
    *result = r;
  });
}

API Response find_north(const AnalyzeRequest *request, North *north) {
  return guarded([&] { requireOpen(); *north = findNorth(*current, *request); });
}

API int64_t get_image_2D_count(void) {
  return current ? static_cast<int64_t>(current->images.size()) : 0;
}

API Response get_image_2D(uint64_t i, Image2D *out) {
  return guarded([&] {
    const Node &n = openImage(i);
    Image2D im;
    std::memset(&im, 0, sizeof im);
    im.index = current->images[i];
    im.name = keep(n.str("name")); im.guid = keep(n.str("guid")); im.description = keep(n.str("description"));
    im.dateTime = dateOf(n.child("acquisitionDateTime"));
    im.vendor = keep(n.str("sensorVendor")); im.model = keep(n.str("sensorModel"));
    im.serialNumber = keep(n.str("sensorSerialNumber")); im.softwareVersion = keep(n.str("sensorSoftwareVersion"));
    if (const Node *rep = representation(n)) {
      im.width = static_cast<int32_t>(rep->num("imageWidth", 0));
      im.height = static_cast<int32_t>(rep->num("imageHeight", 0));
      im.rowCount = im.height;
      im.columnCount = im.width;
    }
    const Node *blob = imageBlob(n);
    im.imageSize = blob ? std::stoll(blob->at("length", "0")) : 0;
    im.pose = poseOf(n.child("pose"));
    *out = im;
  });
}

API Response get_image_buffer(uint64_t index, int8_t *buffer) {
  return guarded([&] {
    requireOpen();
    if (index >= current->file->images.size()) throw E57Error("Image index " + std::to_string(index) + " out of range");
    const Node *blob = imageBlob(*current->file->images[index]);
    if (!blob) throw E57Error("Image " + std::to_string(index) + " holds no image data");
    std::vector<uint8_t> bytes = current->file->blob(*blob);
    std::memcpy(buffer, bytes.data(), bytes.size());
  });
}

API int32_t get_image_visual_rep(uint64_t i) { return hasRep(i, REPS[3]); }
API int32_t get_image_pinhole_rep(uint64_t i) { return hasRep(i, REPS[0]); }
API int32_t get_image_spherical_rep(uint64_t i) { return hasRep(i, REPS[1]); }
API int32_t get_image_cylindrical_rep(uint64_t i) { return hasRep(i, REPS[2]); }

}  // extern "C"

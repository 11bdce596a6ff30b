public final class ContactEntry {
   public int id;
   public int groupId;
   public ListEntry account;
   public RosterNode first;
   public RosterNode second;
   public String name;
   public String displayName;
   public String note;
   public ProtocolChunk extra;
   public RequestTracker target;
   public int order;

   public ContactEntry(int id, int groupId, int value) {
      this.id = id;
      this.groupId = groupId;
      this.order = value;
   }

   public ContactEntry(int id, int groupId, ListEntry contact, RosterNode from, RosterNode to) {
      this.id = id;
      this.groupId = groupId;
      this.account = contact;
      this.first = from;
      this.second = to;
   }

   public ContactEntry(int id, int groupId) {
      this.id = id;
      this.groupId = groupId;
   }

   public ContactEntry(int id) {
      this.id = id;
      this.groupId = -1;
   }

   public ContactEntry(int id, int groupId, ListEntry contact, String name) {
      this.id = id;
      this.groupId = groupId;
      this.account = contact;
      this.name = name;
   }

   public ContactEntry(int id, int groupId, RosterNode group, String name) {
      this.id = id;
      this.groupId = groupId;
      this.first = group;
      this.name = name;
   }
}

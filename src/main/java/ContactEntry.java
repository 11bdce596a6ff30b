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

   public ContactEntry(int id, int groupId, int flags) {
      this.id = id;
      this.groupId = groupId;
      this.order = flags;
   }

   public ContactEntry(int id, int groupId, ListEntry protocol, RosterNode account, RosterNode inviteType) {
      this.id = id;
      this.groupId = groupId;
      this.account = protocol;
      this.first = account;
      this.second = inviteType;
   }

   public ContactEntry(int peer, int groupId) {
      this.id = peer;
      this.groupId = groupId;
   }

   public ContactEntry(int id) {
      this.id = id;
      this.groupId = -1;
   }

   public ContactEntry(int id, int groupId, ListEntry account, String groupName) {
      this.id = id;
      this.groupId = groupId;
      this.account = account;
      this.name = groupName;
   }

   public ContactEntry(int id, int groupId, RosterNode account, String fromWhom) {
      this.id = id;
      this.groupId = groupId;
      this.first = account;
      this.name = fromWhom;
   }
}
